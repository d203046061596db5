/*
 * Adds or removes a favorite for one alias under a given session key through the repository, then
 * refreshes the Compose state. UI updates apply only if that session is still the repository's
 * current one. The error flag and toast appear only when the repository also accepts the alias as
 * still current. In finally, the busy flag is cleared only for the session that started the call,
 * and inputTick is bumped in every case, including on exceptions.
 */
package com.zalnovik.app.player

import android.widget.Toast
import com.zalnovik.app.data.premium.PremiumFavoritesRepository

class FavoriteToggleWorker(
    private val desired: Boolean,
    private val requestedAlias: String,
    private val requestedSession: String,
    private val activity: PremiumOfficialMpvActivity,
    private val favorite: androidx.compose.runtime.MutableState<Boolean?>,
    private val error: androidx.compose.runtime.MutableState<Boolean>,
    private val session: androidx.compose.runtime.MutableState<String>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val result = if (desired) {
                PremiumFavoritesRepository.addFavorite(requestedAlias, requestedSession)
            } else {
                PremiumFavoritesRepository.removeFavorite(requestedAlias, requestedSession)
            }

            // A session change during the suspended repository call skips every UI update below.
            if (requestedSession == PremiumFavoritesRepository.sessionKey()) {
                // The favorite state is re-read for the channel now shown, which may no longer be
                // requestedAlias.
                val currentAlias = activity.channels.getOrNull(activity.currentIndex)?.alias
                PremiumOfficialMpvActivity.writeFavorite(
                    favorite,
                    currentAlias?.let { PremiumFavoritesRepository.favoriteState(it) },
                )
                val stillCurrent =
                    PremiumFavoritesRepository.acceptsUiResult(
                        requestedSession,
                        PremiumFavoritesRepository.sessionKey(),
                        requestedAlias,
                        activity.channels.getOrNull(activity.currentIndex)?.alias,
                    )

                PremiumOfficialMpvActivity.writeError(error, stillCurrent && result.isFailure)
                if (stillCurrent && result.isFailure) {
                    Toast.makeText(
                        activity,
                        "Не удалось изменить избранное. Повторите попытку.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        } finally {
            // Leaves alone a busy flag that belongs to a newer fullscreen session.
            if (requestedSession == PremiumOfficialMpvActivity.readFullscreenSession(session)) {
                PremiumOfficialMpvActivity.writeBusy(busy, false)
            }
            // Bumped even when the session no longer matches.
            activity.inputTick += 1
        }
    }
}
