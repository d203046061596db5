/*
 * Gives Gson the full List<Movie> type for JSON parsing.
 */
package com.zalnovik.app.utils

import com.zalnovik.app.data.model.Movie
import com.google.gson.reflect.TypeToken

/**
 * Subclassing keeps the List<Movie> type argument visible at runtime despite erasure.
 */
class MoviesListType : TypeToken<List<Movie>>()
