package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Category

/**
 * All categories share one content type, so the grid can reuse their compositions.
 */
internal class CategoriesContentTypeAdapter(
    private val items: List<Category>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read for its bounds check; every item shares the null content type.
        items[index]
        return null
    }
}
