/*
 * Supplies the mobile screen's premium favorites: a pure function orders favorite channels, a
 * composable keeps one MobilePremiumFavoritesState and reloads it, and a button shows and toggles
 * one channel's favorite status. The state is created once per composition and passed to each
 * button. Reloads call syncSession before launching refresh. The state's busy and error flags
 * drive the button's enabled flag, spinner and icon.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumFavorite
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.launch

internal fun mobileFavoriteChannels(
    channels: List<PremiumChannel>,
    favorites: List<PremiumFavorite>
): List<PremiumChannel> {
    // distinctBy before associateBy keeps the first channel for each alias, whereas associateBy
    // alone would keep the last.
    val byAlias = channels.distinctBy { it.alias }.associateBy { it.alias }
    // Orders favorites by sortOrder, keeps the first entry per alias after sorting, and drops
    // aliases with no channel. For example, favorites b(2), a(1), c(3) with channels a and b give
    // [a, b].
    return favorites.sortedBy { it.sortOrder }.distinctBy { it.alias }
        .mapNotNull { byAlias[it.alias] }
}

@Composable
internal fun rememberMobilePremiumFavorites(): MobilePremiumFavoritesState {
    val state = remember { MobilePremiumFavoritesState() }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current

    // Reload favorites on sign-in changes, profile switches and when the screen resumes.
    DisposableEffect(lifecycleOwner, context) {
        val auth = FirebaseAuth.getInstance()
        val preferences = context.getSharedPreferences("zalnovik_auth_profiles", Context.MODE_PRIVATE)
        // syncSession runs synchronously before refresh is launched, so the refresh starts after
        // the session has been synced.
        fun reload() {
            state.syncSession()
            scope.launch { state.refresh() }
        }
        val authListener = FirebaseAuth.AuthStateListener { reload() }
        // Only the current profile key triggers a reload; other keys in the same preferences file
        // are ignored.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "current_profile_public_id") reload()
        }
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reload()
        }
        auth.addAuthStateListener(authListener)
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        // Loads once right away rather than waiting for a listener event.
        reload()
        onDispose {
            auth.removeAuthStateListener(authListener)
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }
    return state
}

@Composable
internal fun MobilePremiumFavoriteButton(
    state: MobilePremiumFavoritesState,
    alias: String?
) {
    val scope = rememberCoroutineScope()
    // A null alias counts as not favorite.
    val favorite = alias?.let(state::isFavorite) == true
    // onClick and enabled both check busy and alias, so no toggle starts while another is running
    // or when there is no alias.
    IconButton(
        onClick = { if (alias != null && !state.busy) scope.launch { state.toggle(alias) } },
        enabled = alias != null && !state.busy,
        modifier = Modifier.size(48.dp)
    ) {
        if (state.busy) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MobileGold, strokeWidth = 2.dp)
        } else {
            // error takes priority over favorite for the icon and description, but the tint still
            // follows favorite.
            Icon(
                imageVector = when {
                    state.error -> Icons.Filled.Refresh
                    favorite -> Icons.Filled.Favorite
                    else -> Icons.Filled.FavoriteBorder
                },
                contentDescription = when {
                    state.error -> "Повторить загрузку избранного"
                    favorite -> "Удалить из избранного"
                    else -> "Добавить в избранное"
                },
                tint = if (favorite) MobileGold else Color.White
            )
        }
    }
}
