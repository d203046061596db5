/*
 * Adapts a per-item key lambda to the index-only form a lazy grid expects by looking up the
 * episode at that index.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.NewEpisode

class NewEpisodeKeyFunction(
    private val key: (index: Int, item: NewEpisode) -> Any,
    private val items: List<NewEpisode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
