/*
 * Keeps constant composable lambdas for the player screen as shared object values, so the same
 * instances are reused. They cover close and search icons in white at different opacities, an OK
 * label in NetflixRed with black font weight for a RowScope slot, and a faded channel-search
 * placeholder.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Every icon here passes a null contentDescription, so accessibility services treat it as
 * decorative. Only the first close icon sets its size to 20 dp, and the others keep Icon's default
 * size. The OK label needs a RowScope receiver, so it can only go where a row-scoped slot is
 * expected.
 */
internal object `ComposableSingletons$TvPlayerScreenKt` {

    // Файл: TvPlayerScreen.kt
    internal val `lambda$-826482286`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }

    // Файл: TvPlayerScreen.kt
    internal val `lambda$64511957`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White
        )
    }

    // Файл: TvPlayerScreen.kt
    internal val `lambda$1972112277`: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
            color = NetflixRed,
            fontWeight = FontWeight.Black
        )
    }

    // Файл: TvPlayerScreen.kt
    internal val `lambda$2138372877`: @Composable () -> Unit = {
        Text(
            text = "Поиск канала...",
            color = Color.White.copy(alpha = 0.45f)
        )
    }

    // Файл: TvPlayerScreen.kt
    internal val `lambda$1218594924`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.70f)
        )
    }

    // Файл: TvPlayerScreen.kt
    internal val `lambda$-1451775789`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.70f)
        )
    }
}
