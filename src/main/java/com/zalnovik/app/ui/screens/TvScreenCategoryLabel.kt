/*
 * Draws a category name as padded 14sp text. It is full white when either sel or fok is true and
 * white at 70% alpha otherwise, so marked entries stand out.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class TvScreenCategoryLabel(
	private val sel: Boolean,
	private val fok: Boolean,
	private val cat: String,
) {
    @Composable
    operator fun invoke() {
        Text(cat,
		color = if (sel || fok) Color.White else Color.White.copy(0.7f),
		fontSize = 14.sp, modifier = Modifier
			.padding(horizontal = 16.dp, vertical = 8.dp))
    }
}
