package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

class MovieRowContentType(val items: List<Movie>) : Function1<Int, Any?> {
        // No content type is assigned; only the index lookup is performed.
        override fun invoke(index: Int): Any? {
            // Indexing throws for an out-of-range index; every row item gets a null content type.
            items[index]
            return null
        }

    }
