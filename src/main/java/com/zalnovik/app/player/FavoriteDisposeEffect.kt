/*
 * Clears the activity's favorite focus, busy flag and focus-request callback when the Compose
 * effect ends.
 */
package com.zalnovik.app.player

import androidx.compose.runtime.DisposableEffectResult

class FavoriteDisposeEffect(
    private val activity: PremiumOfficialMpvActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.favoriteFocused = false
        activity.favoriteBusy = false
        activity.requestFavoriteFocus = null
    }
}
