package com.zalnovik.app.ui.screens

import android.content.Context
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository

// Tokens whose details are missing or fail to load are skipped.
internal suspend fun loadSavedMovies(
    context: Context,
    repository: MovieRepository
): List<Movie> = getSavedTokens(context)
    .mapNotNull {
        // Tokens load one after another, and the result keeps their saved order.
        try {
            repository.getMovieDetail(it)?.toMovie()
        } catch (e: Exception) {
            null
        }
    }
