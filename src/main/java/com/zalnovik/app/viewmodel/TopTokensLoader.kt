/*
 * Builds the top-movies row. It gets the token list under a network permit, checks that the
 * generation is still current and publishes the full list. It then resolves the first ten tokens
 * concurrently through TopMovieLoader and drops any that yield no movie.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.MovieDetail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.withPermit

internal class TopTokensLoader(
    private val model: HomeViewModel,
    private val popularTokens: MutableStateFlow<List<String>>,
    private val launchScope: CoroutineScope,
    private val generation: Long,
    private val asyncScope: CoroutineScope,
    private val details: MutableMap<String, Deferred<MovieDetail?>>,
    private val supervisorScope: CoroutineScope
) {

    suspend operator fun invoke(): List<Movie> {
        // Falls back to the popular tokens when there is no top request or it yields nothing
        val allTokens = model.networkSlots.withPermit {
            model.topRequest?.invoke()
                ?: fetchZalnoVikPopularTokens()
        }
        // This check runs after the permit is released, so stale results are dropped before
        // anything is published.
        checkCurrent(launchScope, generation, model)
        // The full list is stored, not just the ten shown below.
        popularTokens.value = allTokens
        // With 25 tokens, only 10 loads start; if 3 of them return null, 7 movies remain. With
        // fewer than ten tokens, all of them are loaded.
        return allTokens.take(10)
            .map { token -> asyncScope.async { TopMovieLoader(token, model, details, supervisorScope, launchScope, generation).invoke() } }
            .awaitAll()
            .filterNotNull()
    }
}
