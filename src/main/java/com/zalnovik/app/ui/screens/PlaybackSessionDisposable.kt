/*
 * Invalidates the home banner playback session when the DisposableEffect that returned it is
 * disposed.
 */
package com.zalnovik.app.ui.screens

internal class PlaybackSessionDisposable(val playbackSession: HomeBannerPlaybackSession) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        playbackSession.invalidate()
    }

}
