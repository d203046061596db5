/*
 * Derives a lazy row item key for an index by passing the index and its movie to key.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

class MovieRowKeys(val key: (Int, Any?) -> Any?, val items: List<Movie>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])

    }
