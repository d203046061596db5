/*
 * When the Compose effect that returned it is disposed, it removes the observer from the owner's
 * lifecycle, so the observer does not outlive the effect.
 */
package com.zalnovik.app.tv.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
