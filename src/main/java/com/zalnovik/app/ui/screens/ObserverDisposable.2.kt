package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Detaches the lifecycle observer when the effect leaves composition.
 */
internal class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    ) : DisposableEffectResult {
    public override fun dispose() {
            lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
