/*
 * Keeps the state of a paged movie search in StateFlows that a UI can observe, and fetches each
 * page from MovieRepository. A page-one request cancels the running job, resets every flow and
 * then launches a new fetch; a later page appends its results to the shown list. Each fetch runs
 * in one coroutine held in searchJob. The shared currentQuery lets a finished fetch see that a
 * newer query replaced it, and sends a later-page request for a different query back to page one.
 * clearResults cancels the job and returns all state to its starting values.
 */
package com.zalnovik.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchViewModel : ViewModel() {

    private val repository = MovieRepository()

    private val _searchResults = MutableStateFlow<List<Movie>>(emptyList())
    val searchResults: StateFlow<List<Movie>> = _searchResults

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _currentPage = MutableStateFlow(1)
    val currentPage: StateFlow<Int> = _currentPage

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore

    private val _totalResults = MutableStateFlow(0)
    val totalResults: StateFlow<Int> = _totalResults

    /**
     * Trimmed query whose results are shown; it is empty after clearResults and before the first
     * search.
     */
    private var currentQuery: String = ""

    private var searchJob: Job? = null

    fun searchMovies(query: String, page: Int = 1) {
        val normalizedQuery = query.trim()

        Log.d("SearchViewModel", "searchMovies query='$normalizedQuery', page=$page")

        if (normalizedQuery.isBlank()) {
            clearResults()
            return
        }

        // Saved so that a failed later page can roll currentPage back: if page 3 fails after page
        // 2 loaded, currentPage returns to 2, and the next loadMore asks for page 3 again.
        val previousPage = _currentPage.value

        if (page == 1) {
            searchJob?.cancel()
            currentQuery = normalizedQuery
            _currentPage.value = 1
            _hasMore.value = true
            _totalResults.value = 0
            _searchResults.value = emptyList()
        } else {
            // A request for a later page of a different query restarts as page one, so it never
            // appends to another query's results.
            if (normalizedQuery != currentQuery) return searchMovies(normalizedQuery, 1)
            // searchMovies can be called directly with page > 1, so this repeats the guard in
            // loadMore: nothing runs while a fetch is active or after the last response reported
            // no more pages.
            if (_isLoading.value || !_hasMore.value) return
            currentQuery = normalizedQuery
            _currentPage.value = page
        }

        searchJob = viewModelScope.launch {
            _isLoading.value = true
            try {
                val result = repository.searchMovies(normalizedQuery, page)

                Log.d("SearchViewModel", "result total=${result.total}")
                Log.d("SearchViewModel", "result size=${result.data.size}")
                Log.d("SearchViewModel", "result hasMore=${result.hasMore}")

                // A newer query has replaced this one while it was running
                if (normalizedQuery != currentQuery) {
                    Log.d("SearchViewModel", "old search ignored")
                    return@launch
                }

                if (page == 1) {
                    _searchResults.value = result.data
                } else {
                    // Keeps the first copy of each token, so with shown [a, b] and a new page [b,
                    // c] the list becomes [a, b, c].
                    val merged = (_searchResults.value + result.data).distinctBy { it.token }
                    _searchResults.value = merged
                }

                _totalResults.value = result.total
                _hasMore.value = result.hasMore
                _currentPage.value = page

            } catch (e: Exception) {
                // Cancellation is rethrown so that a search replaced by a newer one does not reach
                // the failure branch and clear the newer results.
                if (e is CancellationException) throw e
                Log.e("SearchViewModel", "search error: ${e.message}", e)
                // A failed first page leaves an empty list with hasMore false, which blocks
                // loadMore; a failed later page keeps the results already loaded.
                if (page == 1) {
                    _searchResults.value = emptyList()
                    _totalResults.value = 0
                    _hasMore.value = false
                } else {
                    _currentPage.value = previousPage
                }
            } finally {
                // A cancelled search leaves the loading flag to the newer search or to
                // clearResults, which set it themselves.
                if (isActive) _isLoading.value = false
            }
        }
    }

    // A new search always starts at the first page.
    fun search(query: String) {
        searchMovies(query, 1)
    }

    /**
     * A blank argument falls back to currentQuery. The next page comes from currentPage, so after
     * page 2 this asks for page 3.
     */
    fun loadMore(query: String = currentQuery) {
        val targetQuery = query.trim().ifBlank { currentQuery }

        if (targetQuery.isBlank()) return
        if (_isLoading.value || !_hasMore.value) return

        val nextPage = _currentPage.value + 1

        Log.d("SearchViewModel", "loadMore query='$targetQuery', nextPage=$nextPage")

        searchMovies(targetQuery, nextPage)
    }

    fun clearResults() {
        Log.d("SearchViewModel", "clearResults")
        searchJob?.cancel()
        searchJob = null
        _searchResults.value = emptyList()
        _totalResults.value = 0
        // Set to true so that the next search is allowed to page again.
        _hasMore.value = true
        _currentPage.value = 1
        _isLoading.value = false
        currentQuery = ""
    }

    override fun onCleared() {
        super.onCleared()
        searchJob?.cancel()
    }
}
