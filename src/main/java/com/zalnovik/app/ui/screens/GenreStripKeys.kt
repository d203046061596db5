/*
 * Turns an index into a lazy item key by passing the index and its chip to key.
 */
package com.zalnovik.app.ui.screens

internal class GenreStripKeys(val key: (Int, Any?) -> Any?, val items: List<HomeGenreChip>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])

    }
