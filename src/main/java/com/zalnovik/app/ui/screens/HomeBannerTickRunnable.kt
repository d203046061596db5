/*
 * Wraps homeBannerTick as a Runnable so it can be posted to a Handler. Each run passes the same
 * Ref holders, session, lifecycle owner and state to homeBannerTick, so a flag or token one tick
 * writes into a Ref is what the next tick reads.
 */
package com.zalnovik.app.ui.screens

import android.os.Handler
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

private class HomeBannerTickRunnable(
    private val attached: Ref.BooleanRef,
    private val released: Ref.BooleanRef,
    private val session: HomeBannerPlaybackSession,
    private val owner: LifecycleOwner,
    private val handler: Handler,
    private val paused: Ref.BooleanRef,
    private val lastToken: Ref.ObjectRef<*>,
    private val stopped: Ref.BooleanRef,
    private val state: State<*>
) : Runnable {
    override fun run() {
        homeBannerTick(
            attached = attached,
            released = released,
            session = session,
            owner = owner,
            handler = handler,
            paused = paused,
            lastToken = lastToken,
            stopped = stopped,
            state = state
        )
    }
}
