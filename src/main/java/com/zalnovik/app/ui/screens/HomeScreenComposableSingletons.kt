package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds composable lambdas built once, so each recomposition reuses the same instances.
 */
internal object HomeScreenComposableSingletons {
    val lambda1: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Default.Notifications,
                contentDescription = "Уведомления",
                modifier = Modifier.size(28.dp),
                tint = Color.White
            )
        }
    val lambda2: @Composable () -> Unit = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Breakpoints come from the configuration width in dp, so the header resizes on
                // rotation or window resize; readings below 390 count as small, 600 and above as
                // tablet, and 390 to 599 take the middle values.
                val screenWidth = LocalConfiguration.current.screenWidthDp
                val isSmall = screenWidth < 390
                val isTablet = screenWidth >= 600
                // Each size has three tiers; at a width of 360 the logo is 32.dp with 22.sp text
                // and 9.dp padding, while at 700 it is 40.dp with 28.sp text and 10.dp padding.
                PremiumAllaLogo(size = if (isTablet) 40.dp else if (isSmall) 32.dp else 36.dp, padding = if (isSmall) 9.dp else 10.dp, fontSize = if (isTablet) 28.sp else if (isSmall) 22.sp else 25.sp)
                Spacer(Modifier.width(if (isSmall) 8.dp else 10.dp))
                Text("ZalnoVik", color = PremiumText, fontSize = if (isTablet) 26.sp else if (isSmall) 21.sp else 24.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            }
        }
    val lambda3: @Composable () -> Unit = {
                    Icon(
                        imageVector = Icons.Default.Notifications,
                        contentDescription = "Уведомления",
                        tint = Color.White
                    )
                }
    /**
     * RowScope receiver lets this serve as button-style row content.
     */
    val lambda4: @Composable RowScope.() -> Unit = {
        Text("Повторить", fontWeight = FontWeight.Bold)
    }
}
