package com.zalnovik.app.ui.screens

/**
 * Tracks one banner playback run; callbacks only take effect while the run is
 * still selected and has not reached a terminal state.
 */
internal class HomeBannerPlaybackSession(
    private val stillSelected: () -> Boolean,
) {
    private var active = true
    private var started = false
    private var terminal = false

    val isSelected: Boolean
        get() = active && stillSelected()

    val isCurrent: Boolean
        get() = isSelected && !terminal

    fun ready(): Boolean {
        if (!isCurrent) return false
        started = true
        return true
    }

    fun complete(): Boolean {
        // Completion is accepted only after ready(); an earlier completion is rejected and leaves
        // the run current.
        if (!isCurrent || !started) return false
        terminal = true
        return true
    }

    fun fail(): Boolean {
        // Failure needs no prior ready(), so a run can fail before starting.
        if (!isCurrent) return false
        terminal = true
        return true
    }

    /** Permanently retires this run. */
    fun invalidate() {
        active = false
    }
}
