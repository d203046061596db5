/*
 * Keeps a Compose-observable list of the current session's premium favorites, loaded and changed
 * through injected suspend functions that default to the repository. Each public call first runs
 * syncSession, which clears the list and flags when the session key has changed. refresh and
 * toggle allow one request at a time through busy and, after awaiting, drop the reply if identity
 * or generation moved meanwhile. While the list is unloaded or failed, toggle reloads instead of
 * changing.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalnovik.app.data.premium.PremiumFavorite
import com.zalnovik.app.data.premium.PremiumFavoritesRepository
import com.zalnovik.app.data.premium.PremiumFavoritesResult

class MobilePremiumFavoritesState(
    private val session: () -> String? = { PremiumFavoritesRepository.sessionKey() },
    private val load: suspend () -> Result<PremiumFavoritesResult> = { PremiumFavoritesRepository.loadFavorites() },
    private val change: suspend (String, Boolean, String?) -> Result<Boolean> = { alias, add, identity ->
        if (add) PremiumFavoritesRepository.addFavorite(alias, identity) else PremiumFavoritesRepository.removeFavorite(alias, identity)
    },
) {
    var identity by mutableStateOf(session())
        private set
    // Null means not loaded, or cleared by a session change; isFavorite then returns null instead
    // of false.
    var favorites by mutableStateOf<List<PremiumFavorite>?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf(false)
        private set

    // Bumped on every session change so results of requests started under an older session are discarded.
    private var generation = 0

    // Resets all state when the current session key no longer matches the one the state was built for.
    fun syncSession() {
        val current = session()
        if (identity == current) {
            return
        }
        generation += 1
        identity = current
        favorites = null
        busy = false
        error = false
    }

    fun isFavorite(alias: String): Boolean? {
        syncSession()
        return favorites?.any { it.alias == alias }
    }

    suspend fun refresh() {
        syncSession()
        // A call arriving while a request runs is dropped, not queued.
        if (busy) return
        val startedIdentity = identity
        val startedGeneration = generation
        busy = true
        error = false
        try {
            val result = load()
            syncSession()
            if (startedIdentity == identity && startedGeneration == generation) {
                favorites = result.getOrNull()?.favorites
                error = result.isFailure
            }
        } finally {
            // Only generation is checked, because after a session switch syncSession already reset
            // busy and a newer request may now own it.
            if (startedGeneration == generation) busy = false
        }
    }

    suspend fun toggle(alias: String) {
        syncSession()
        if (busy) return
        if (error || favorites == null) {
            refresh()
            return
        }
        // True means add: an alias that is absent becomes an add.
        val target = isFavorite(alias) != true
        val startedIdentity = identity
        val startedGeneration = generation
        busy = true
        error = false
        try {
            val result = change(alias, target, startedIdentity)
            syncSession()
            if (startedIdentity != identity || startedGeneration != generation) {
                return
            }
            result.onSuccess { added ->
                favorites = if (added) {
                    // Updates locally without reloading; sortOrder goes one above the current
                    // maximum, so orders 1 and 4 give 5, and an empty list gives 1.
                    favorites.orEmpty() + PremiumFavorite(
                        alias = alias,
                        sortOrder = favorites.orEmpty().maxOfOrNull { it.sortOrder }?.plus(1) ?: 1,
                        createdAt = "",
                    )
                } else {
                    favorites.orEmpty().filterNot { it.alias == alias }
                }
            }
            // On failure the list is left unchanged and only error is raised.
            error = result.isFailure
        } finally {
            if (startedGeneration == generation) busy = false
        }
    }
}
