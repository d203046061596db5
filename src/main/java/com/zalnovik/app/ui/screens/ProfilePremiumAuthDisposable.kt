package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.auth.FirebaseAuth

/** Detaches the Firebase auth listener and the lifecycle observer and resets the session on dispose. */
private class ProfilePremiumAuthDisposable(
    private val auth: FirebaseAuth,
    private val listener: FirebaseAuth.AuthStateListener,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val session: ProfilePremiumSession,
) : DisposableEffectResult {
    /**
     * Removing the listener first stops a late auth callback from starting a read on a disposed
     * session.
     */
    override fun dispose() {
        auth.removeAuthStateListener(listener)
        // The observer must come off here or the owner keeps it and the screen alive.
        owner.lifecycle.removeObserver(observer)
        // Invalidate any in-flight read and drop the in-memory state with the screen.
        session.begin(null)
    }
}
