/*
 * Holds fixed composable content as shared lambda values in one object, so each access returns the
 * same instance instead of building a new lambda. Most of them run in a LazyItemScope and are
 * meant as lazy-list items; the last one has no receiver and fits a plain slot such as a text
 * field's trailing icon.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The first two items differ only in the Boolean passed to EmptySearchResult. The close icon is
 * the only one here with a contentDescription, so accessibility services announce it.
 */
internal object `ComposableSingletons$TvCatalogScreenKt` {

    // Файл: TvCatalogScreen.kt
    internal val `lambda$-1516044336`: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResult(true)
    }

    // Файл: TvCatalogScreen.kt
    internal val `lambda$2025462236`: @Composable LazyItemScope.() -> Unit = {
        EmptySearchResult(false)
    }

    // Файл: TvCatalogScreen.kt
    internal val `lambda$-334057385`: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(150.dp))
    }

    // Файл: TvCatalogScreen.kt
    internal val `lambda$1537060665`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Очистить поиск",
            tint = Color.White.copy(alpha = 0.78f)
        )
    }
}
