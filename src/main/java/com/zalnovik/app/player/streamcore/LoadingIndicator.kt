package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A loading indicator component with customizable size and color.
 * 
 * This is a simple wrapper around CircularProgressIndicator.
 */
@Composable
fun LoadingIndicator(
    modifier: Modifier = Modifier,
    size: LoadingSize = LoadingSize.Medium,
    color: Color = Primary
) {
    // Maps the three sizes to a fixed 16/24/32 dp diameter; the stroke stays 2 dp at every size.
    val indicatorSize = when (size) {
        LoadingSize.Small -> 16.dp
        LoadingSize.Medium -> 24.dp
        LoadingSize.Large -> 32.dp
    }
    
    CircularProgressIndicator(
        modifier = modifier.size(indicatorSize),
        color = color,
        strokeWidth = 2.dp
    )
}
