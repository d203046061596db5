/*
 * Cleanup for the history screen's effect: on dispose it detaches the lifecycle observer and
 * cancels any running history load job.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

class HistoryScreenDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val historyLoadJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // The job may be null when no load has started, and the safe call then skips cancel.
        readHistoryLoadJob(historyLoadJob)?.cancel()
    }
}
