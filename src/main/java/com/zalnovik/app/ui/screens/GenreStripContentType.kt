package com.zalnovik.app.ui.screens

internal class GenreStripContentType(val items: List<HomeGenreChip>) : Function1<Int, Any?> {
        // No content type is assigned; only the index lookup is performed.
        override fun invoke(index: Int): Any? {
            // Indexing throws for an out-of-range index, even though the result is discarded.
            items[index]
            return null
        }

    }
