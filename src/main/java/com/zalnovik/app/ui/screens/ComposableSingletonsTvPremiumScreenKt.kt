/*
 * Provides four ready-made composable lambdas that other composables can take as content: a
 * full-screen loading overlay and three button labels. Each is built once as a field of a
 * singleton object, so every use shares the same lambda instance. Each field wraps its body with
 * composableLambdaInstance, passing a fixed integer key and false for the tracking flag, then
 * casts the result to the plain function type that callers expect.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Extracted Compose lambda groups for TvPremiumScreenKt.
object `ComposableSingletons$TvPremiumScreenKt` {
    // Full-screen dimmed overlay with a spinner while the connection is being set up.
    internal val `lambda$993695901`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        993695901,
        false,
        @Composable fun() {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.86f)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // No progress value is passed, so the spinner keeps spinning until the caller
                    // removes the overlay.
                    CircularProgressIndicator(color = PremiumGold)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        "Создаём безопасное подключение…",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this can be passed
     * directly as a button's content.
     */
    internal val `lambda$-1615411960`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1615411960,
        false,
        @Composable fun RowScope.() {
            Text("Закрыть", fontWeight = FontWeight.Black)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Same close label as above, but the size is fixed at 15 sp; the other label takes its size
     * from the surrounding text style.
     */
    internal val `lambda$1149358630`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1149358630,
        false,
        @Composable fun RowScope.() {
            Text("Закрыть", fontSize = 15.sp, fontWeight = FontWeight.Black)
        }
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Shares the same row-scoped slot shape as the two close labels and uses the same Black
     * weight.
     */
    internal val `lambda$129037947`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        129037947,
        false,
        @Composable fun RowScope.() {
            Text("Смотреть Premium", fontWeight = FontWeight.Black)
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
