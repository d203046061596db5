package com.zalnovik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.model.ActorFilm

/**
 * Clickable card for one film in the actor's film list.
 */
private class ActorFilmItem(
    private val items: List<ActorFilm>,
    private val onFilm: (ActorFilm) -> Unit,
) {
    /**
     * Extension on LazyItemScope so it can only be invoked from a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items; an out-of-range index throws.
        val item = items[index]
        // The whole card is the click target, passing the film at this index to onFilm.
        Surface(
            onClick = { onFilm(item) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = ActorSurface,
            border = BorderStroke(1.dp, Color.White.copy(alpha = .07f)),
        ) { ActorFilmContent(item) }
    }
}
