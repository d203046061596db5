/*
 * Fetches one movie's detail while holding a network permit. It checks that the load generation is
 * still current and records a shared "details" section error when the repository returns nothing.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.MovieDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit

internal class DetailLoader(
    private val model: HomeViewModel,
    private val token: String,
    private val scope: CoroutineScope,
    private val generation: Long
) {

    suspend operator fun invoke(): MovieDetail? {
        // The generation check and error reporting happen while the network slot is still held
        return model.networkSlots.withPermit {
            val acquired = model.repository.getMovieDetail(token)
            checkCurrent(scope, generation, model)
            // A null detail is reported to the screen but is still returned, so callers can skip
            // that movie instead of failing the whole load.
            if (acquired == null) {
                model._sectionErrors.update { it + ("details" to "Не удалось загрузить часть фильмов") }
            }
            acquired
        }
    }
}
