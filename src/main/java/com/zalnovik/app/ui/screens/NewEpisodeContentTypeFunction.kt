/*
 * Supplies a lazy-grid content type of null for every in-range episode index.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.NewEpisode

class NewEpisodeContentTypeFunction(
    private val items: List<NewEpisode>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
