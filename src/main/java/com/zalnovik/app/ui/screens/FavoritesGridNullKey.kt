package com.zalnovik.app.ui.screens

// Default content type for grid items: none.
object FavoritesGridNullKey : Function1<Any?, Any?> {
    /**
     * Every index maps to null, so all items share one content type.
     */
    override fun invoke(index: Any?): Any? = null
}
