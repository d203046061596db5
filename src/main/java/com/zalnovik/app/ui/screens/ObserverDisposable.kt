/*
 * Removes the observer from the owner's lifecycle when the Compose DisposableEffect that returned
 * it is disposed.
 */
package com.zalnovik.app.ui.screens

class ObserverDisposable(
    val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    val observer: androidx.lifecycle.LifecycleEventObserver
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }

}
