/*
 * Fetches movie details for each token in its own coroutine, with the caller's semaphore capping
 * how many fetches run at once, and stores non-null results in a snapshot map observed by the UI.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zalnovik.app.data.model.MovieDetail
import com.zalnovik.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

fun CoroutineScope.loadHeroDetails(
    heroTokens: List<String>,
    slots: Semaphore,
    detailsByToken: SnapshotStateMap<String, MovieDetail>,
    heroRepository: MovieRepository
) {
    heroTokens.forEach { token ->
        launch {
            slots.acquire()
            try {
                // Tokens already in the map are skipped, though two coroutines for a duplicate
                // token can both pass this check.
                if (!detailsByToken.containsKey(token)) {
                    val detail = heroRepository.getMovieDetail(token)
                    if (detail != null) detailsByToken[token] = detail
                }
            } finally {
                // Releasing in finally frees the slot even when the fetch throws or the coroutine
                // is cancelled.
                slots.release()
            }
        }
    }
}
