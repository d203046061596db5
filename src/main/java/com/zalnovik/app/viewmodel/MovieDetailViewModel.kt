/*
 * Exposes one movie's details, trailer link and similar-movie list to the UI as StateFlows, each
 * filled by a coroutine in viewModelScope. Details and similar movies come through the repository,
 * and the trailer link comes from a separate API service. A generation counter and a single
 * tracked job keep the similar-movie list tied to the latest request. Switching to a new token in
 * loadMovieDetail clears that list before the new details arrive.
 */
package com.zalnovik.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.data.api.AllohaApiService
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MovieDetailViewModel(
    private val repository: MovieRepository = MovieRepository()
) : ViewModel() {

    private val allohaApi = AllohaApiService.create()

    /**
     * Last token given to loadMovieDetail. Calling again with the same token reloads the details
     * but leaves the similar movies untouched.
     */
    private var detailToken: String? = null
    // Bumped on every similar-movies request so stale results are ignored
    private var similarGeneration = 0L
    private var similarJob: Job? = null

    private val _movie = MutableStateFlow<MovieDetail?>(null)
    val movie: StateFlow<MovieDetail?> = _movie

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _trailerUrl = MutableStateFlow<String?>(null)
    val trailerUrl: StateFlow<String?> = _trailerUrl

    private val _similarMovies = MutableStateFlow<List<Movie>>(emptyList())
    val similarMovies: StateFlow<List<Movie>> = _similarMovies

    /**
     * The generation is bumped before cancelling. A job that has already fetched its result then
     * fails its generation check, so its result is dropped.
     */
    private fun cancelSimilarMovies() {
        similarGeneration++
        similarJob?.cancel()
        similarJob = null
        _similarMovies.value = emptyList()
    }

    fun loadMovieDetail(token: String) {
        if (detailToken != token) {
            detailToken = token
            cancelSimilarMovies()
        }
        // Only the loading flag and the error are reset here. _movie is overwritten only on
        // success, so after a "not found" or a failure it still holds the previous detail.
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val detail = repository.getMovieDetail(token)
                if (detail != null) {
                    _movie.value = detail
                    Log.d("MovieDetail", "Загружен фильм: ${detail.name}")
                } else {
                    _error.value = "Фильм не найден"
                }
            } catch (e: Exception) {
                _error.value = "Ошибка загрузки: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadTrailer(token: String) {
        viewModelScope.launch {
            try {
                val details = allohaApi.getMovieByToken(token)
                // A response with no data gives null, the same as a failure.
                _trailerUrl.value = details.data?.iframe_trailer
            } catch (e: Exception) {
                _trailerUrl.value = null
            }
        }
    }

    fun loadSimilarMovies(genre: String?, currentName: String, currentToken: String) {
        similarJob?.cancel()
        // Pre-increment: if generation 3 is in flight, a new call makes it 4, and the old job's
        // check of 3 == 4 fails.
        val generation = ++similarGeneration
        // Cached similar movies are shown at once while the network fetch runs. A cache miss
        // clears the list.
        _similarMovies.value = repository.getCachedSimilarMovies(genre, currentName, currentToken, 10)
            ?: emptyList()
        similarJob = viewModelScope.launch {
            try {
                val movies = repository.getSimilarMovies(genre, currentName, currentToken, 10)
                if (generation == similarGeneration && isActive) {
                    _similarMovies.value = movies
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("MovieDetail", "Ошибка: ${e.message}")
                if (generation == similarGeneration) {
                    _similarMovies.value = emptyList()
                }
            }
        }
    }
}
