/*
 * Logs once how long content took to first become visible.
 */
package com.zalnovik.app.ui.screens

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.FlowCollector

private class FirstVisibleCollector(
    private val perfStart: Long,
    private val firstVisibleState: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Skips false values and every value after the first true one, so it logs at most once per
        // state.
        if (!value || firstVisibleState.value) return
        firstVisibleState.value = true
        // Suspends until the next frame, so that frame is counted in the logged time.
        withFrameNanos { }
        Log.d("MobilePremiumPerf", "first-content-visible elapsedMs=${SystemClock.elapsedRealtime() - perfStart}")
    }
}
