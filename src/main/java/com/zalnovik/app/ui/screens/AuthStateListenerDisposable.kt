/*
 * Removes the given auth-state listener from the shared FirebaseAuth instance when its Compose
 * disposable effect ends.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.auth.FirebaseAuth

internal class AuthStateListenerDisposable(
    private val listener: FirebaseAuth.AuthStateListener,
) : DisposableEffectResult {

    override fun dispose() {
        FirebaseAuth.getInstance().removeAuthStateListener(listener)
    }

}
