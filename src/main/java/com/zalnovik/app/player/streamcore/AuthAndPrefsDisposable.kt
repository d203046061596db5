/*
 * Holds what an effect registered with a lifecycle owner, Firebase auth and shared preferences, so
 * that leaving composition detaches all three in one dispose call.
 */
package com.zalnovik.app.player.streamcore

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.auth.FirebaseAuth

class AuthAndPrefsDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val auth: FirebaseAuth,
    private val authListener: FirebaseAuth.AuthStateListener,
    private val prefs: SharedPreferences,
    private val profileListener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    /** Unregisters the lifecycle, auth and preference listeners. */
    override fun dispose() {
        // Each call detaches only the instance passed in, so these must be the exact objects that
        // were registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
        auth.removeAuthStateListener(authListener)
        prefs.unregisterOnSharedPreferenceChangeListener(profileListener)
    }
}
