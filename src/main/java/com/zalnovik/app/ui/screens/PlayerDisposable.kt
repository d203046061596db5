/*
 * On disposal, sets the shared disposed flag and the cancellation flag before any release work, so
 * other code reading them sees the stop. releasePlayer runs only while the worker executor has not
 * been shut down.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class PlayerDisposable(
    private val disposed: Ref.BooleanRef,
    private val cancelled: AtomicBoolean,
    private val worker: ExecutorService,
    private val player: Ref.ObjectRef<Any?>,
    private val `$this$DisposableEffect`: DisposableEffectScope,
    ) : DisposableEffectResult {
    public override fun dispose() {
            disposed.element = true
            cancelled.set(true)
            if (!worker.isShutdown) {
                releasePlayer(worker, player, `$this$DisposableEffect`)
            }
    }
}
