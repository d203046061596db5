/*
 * Polls mpv about once a second while the activity is open and still has a player. Each tick
 * mirrors the pause state, and for archive playback that is not loading it also copies the
 * position, seek target and duration into activity fields.
 */
package com.zalnovik.app.player

import android.os.SystemClock

import `is`.xyz.mpv.MPVLib

import kotlinx.coroutines.delay

internal suspend fun PremiumOfficialMpvActivity.pollPlayback() {
    if (isClosing) return
    var statusTicks = 0
    delay(1000)
    while (!isClosing && player != null) {
        playing = MPVLib.getPropertyBoolean("pause") != true
        if (archiveProgram != null && !loading) {
            positionMs = ((MPVLib.getPropertyDouble("time-pos") ?: 0.0) * 1000).toLong()
            archiveSeek.observe(positionMs, SystemClock.elapsedRealtime())
            // A target equal to the current position yields null, so a target of 5000 at 5000 ms
            // clears desiredPosition.
            desiredPosition = archiveSeek.target(positionMs).takeIf { it != positionMs }
            durationMs = ((MPVLib.getPropertyDouble("duration") ?: 0.0) * 1000).toLong()
        }
        statusTicks++
        // Refresh the guide every 30 ticks (about 30 seconds)
        if (statusTicks >= 30) { loadGuide(channels[currentIndex].alias, true); statusTicks = 0 }
        // Rechecked after a possible guide reload so that closing ends the loop before another
        // delay.
        if (isClosing) return
        delay(1000)
    }
}
