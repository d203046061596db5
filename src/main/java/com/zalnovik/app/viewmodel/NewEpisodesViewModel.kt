/*
 * Loads the recently released episodes through the repository and publishes them to the UI with a
 * loading flag. Each call launches in viewModelScope, logs every item's season and episode
 * numbers, then replaces the list.
 */
package com.zalnovik.app.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class NewEpisodesViewModel : ViewModel() {

    private val repository = MovieRepository()

    private val _episodes = MutableStateFlow<List<NewEpisode>>(emptyList())
    val episodes: StateFlow<List<NewEpisode>> = _episodes

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * The defaults ask for 7 days and at most 50 items, both passed unchanged to the repository.
     * Calls are not cancelled, so the last to finish sets the list, and the first to finish clears
     * isLoading.
     */
    fun loadNewEpisodes(days: Int = 7, limit: Int = 50) {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val list = repository.getNewEpisodes(days, limit)
                Log.d("NewEpisodes", "========== НОВЫЕ СЕРИИ ==========")
                list.forEach {
                    Log.d("NewEpisodes", "🎬 ${it.movieName} -> Сезон ${it.lastSeason}, Серия ${it.lastEpisode}")
                }
                Log.d("NewEpisodes", "Всего: ${list.size}")
                _episodes.value = list
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("NewEpisodes", "Ошибка: ${e.message}")
            } finally {
                _isLoading.value = false
            }
        }
    }
}
