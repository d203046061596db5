/*
 * Reads a comma-separated list of movie tokens from private shared preferences, looks up each
 * token's details through the repository, and converts them into Movie items published as a state
 * flow. Loading and error flows are published alongside it. Nothing loads until
 * loadContinueWatching is called. clearAll deletes the stored tokens and empties the published
 * list at once.
 */
package com.zalnovik.app.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ContinueWatchingViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val CONTINUE_PREF = "zalnovik_continue_watching"
        private const val CONTINUE_TOKENS = "tokens"
    }

    private val repository = MovieRepository()

    private val _movies = MutableStateFlow<List<Movie>>(emptyList())
    val movies: StateFlow<List<Movie>> = _movies

    /**
     * Starts true, so the screen reads as loading until the first load ends; only the finally
     * block in loadContinueWatching sets it to false.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    fun loadContinueWatching() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                // Saved tokens of started movies, resolved to full details one by one
                val tokens = getApplication<Application>()
                    .getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE)
                    .getString(CONTINUE_TOKENS, null)
                    ?.split(",")
                    ?.filter { it.isNotBlank() }
                    .orEmpty()
                // Tokens are resolved in stored order, and a token whose detail comes back null is
                // dropped. For example, "a,,b" with b unresolved yields one movie. If any lookup
                // throws, the list is not assigned and keeps its previous value.
                _movies.value = tokens.mapNotNull { token -> repository.getMovieDetail(token)?.let { toMovie(it) } }
            } catch (e: Exception) {
                // The exception message can be null, so error may stay null even though the load
                // failed.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Removes the saved tokens using apply, which writes in the background, and clears the list
     * without waiting for that write.
     */
    fun clearAll() {
        getApplication<Application>()
            .getSharedPreferences(CONTINUE_PREF, Context.MODE_PRIVATE)
            .edit()
            .remove(CONTINUE_TOKENS)
            .apply()
        _movies.value = emptyList()
    }

    /**
     * Field-by-field copy of the detail into the list model, each value going to the same-named
     * parameter.
     */
    private fun toMovie(m: MovieDetail): Movie =
        Movie(
            id = m.id,
            token = m.token,
            name = m.name,
            originalName = m.originalName,
            year = m.year,
            poster = m.poster,
            ratingKp = m.ratingKp,
            ratingImdb = m.ratingImdb,
            description = m.description,
            heroVideoMp4 = m.heroVideoMp4,
            trailerUrl = m.trailerUrl,
            ratingTmdb = m.ratingTmdb
        )
}
