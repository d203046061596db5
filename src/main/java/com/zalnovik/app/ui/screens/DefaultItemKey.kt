/*
 * Movie key function that returns null for every movie.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.model.Movie

object DefaultItemKey : (Movie) -> Any? {
    override fun invoke(movie: Movie): Any? = null
}
