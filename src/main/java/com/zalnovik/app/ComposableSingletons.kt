/*
 * Holds three fixed composable lambdas for Row-scoped content slots, each showing one text label.
 */
package com.zalnovik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
  /**
   * Shows "Get new code" at 19 sp; only this one is bold.
   */
  val `lambda-1`: @Composable (RowScope) -> Unit = @Composable fun RowScope.() {
    Text(text = "Получить новый код",
        
        
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold) }
  
  /**
   * Shows "Back" at 19 sp, one size larger than lambda-3, which has the same text.
   */
  val `lambda-2`: @Composable (RowScope) -> Unit = @Composable fun RowScope.() {
    Text(text = "Назад",
        
        
        fontSize = 19.sp) }
  
  val `lambda-3`: @Composable (RowScope) -> Unit = @Composable fun RowScope.() {
    Text(text = "Назад",
        
        
        fontSize = 18.sp) }
}
