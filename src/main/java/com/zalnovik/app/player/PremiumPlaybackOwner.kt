/*
 * Keeps the registered ExoPlayers so they can be paused, stopped and cleared while mpv holds
 * playback. A player registered while mpvActive is already set is stopped at once.
 */
package com.zalnovik.app.player

import android.util.Log

import androidx.media3.exoplayer.ExoPlayer

object PremiumPlaybackOwner {
    var mpvActive = false
    /**
     * The linked set ignores duplicate registrations and keeps registration order for
     * stopExoPlayers.
     */
    private val exoPlayers = linkedSetOf<ExoPlayer>()

    fun mpvOwnsPlayback() = mpvActive
    fun register(player: ExoPlayer) { exoPlayers.add(player); if (mpvActive) stop(player) }
    fun unregister(player: ExoPlayer) { exoPlayers.remove(player) }
    fun stopExoPlayers() { exoPlayers.forEach(::stop) }

    private fun stop(player: ExoPlayer) {
        player.pause(); player.stop(); player.clearMediaItems()
        Log.d("PremiumPlaybackOwner", "EXO_STOPPED")
    }
}
