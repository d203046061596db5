/*
 * Cleanup result for a disposable effect: on dispose it detaches the lifecycle observer, then
 * cancels the load job read from the shared state, if there is one.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.Job

private class LoadJobDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val loadJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        readHistoryLoadJob(loadJobState)?.cancel()
    }
}
