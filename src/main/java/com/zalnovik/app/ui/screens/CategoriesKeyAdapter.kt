/*
 * Maps a grid index to a key by passing the index and its category to key.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Category

internal class CategoriesKeyAdapter(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
