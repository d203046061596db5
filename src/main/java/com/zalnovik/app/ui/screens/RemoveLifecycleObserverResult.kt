/*
 * Implements a Compose effect result whose disposal removes the given observer from the owner's
 * lifecycle, so the observer stops getting lifecycle events.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class RemoveLifecycleObserverResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
