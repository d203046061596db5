/*
 * Starts mpv playback of the stream URL passed as intent data and logs each startup stage with its
 * milliseconds since onCreate began. onCreate copies a CA bundle from assets into a files
 * directory, inflates a layout holding OfficialMpvProbeView, points the view's timingLog at this
 * activity's timing function, registers a global MPVLib observer for selected events, then
 * initializes the view and calls playFile. onDestroy destroys the view, removes the observer only
 * if it was added, and clears the callback.
 */
package com.zalnovik.app.player

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import com.zalnovik.app.R
import `is`.xyz.mpv.MPVLib
import java.io.File

/**
 * Playback-only host for the mpv probe that logs the timing of each startup stage.
 */
class OfficialMpvProbeActivity : Activity() {
    /**
     * Assigned only after playFile returns, so onDestroy skips view teardown when onCreate
     * returned early on a missing URL.
     */
    private var player: OfficialMpvProbeView? = null
    /**
     * Baseline for every logged offset; elapsedRealtime is monotonic, so offsets do not shift with
     * wall-clock changes.
     */
    private var activityStartedAt: Long = 0
    /**
     * Guards removeObserver so the early return without a URL never removes an observer that was
     * never added.
     */
    private var timingObserverRegistered = false

    private val timingObserver = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) {}
        override fun eventProperty(property: String, value: Long) {}
        override fun eventProperty(property: String, value: Boolean) {}
        override fun eventProperty(property: String, value: String) {}
        override fun eventProperty(property: String, value: Double) {}
        // Only the six listed events are logged; any other event id returns before timing is
        // called.
        override fun event(eventId: Int) {
            val stage = when (eventId) {
                MPVLib.MpvEvent.MPV_EVENT_FILE_LOADED -> "file-loaded"
                MPVLib.MpvEvent.MPV_EVENT_PLAYBACK_RESTART -> "playback-restart"
                MPVLib.MpvEvent.MPV_EVENT_VIDEO_RECONFIG -> "video-reconfig"
                MPVLib.MpvEvent.MPV_EVENT_START_FILE -> "start-file"
                MPVLib.MpvEvent.MPV_EVENT_END_FILE -> "end-file"
                MPVLib.MpvEvent.MPV_EVENT_SHUTDOWN -> "shutdown"
                else -> return
            }
            timing(stage)
        }
    }

    /**
     * Output looks like "xml-inflated +85ms" when logged 85 ms after activityStartedAt was taken.
     */
    private fun timing(stage: String) {
        Log.i(
            "OfficialMpvProbeTiming",
            "$stage +${SystemClock.elapsedRealtime() - activityStartedAt}ms"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Taken before super.onCreate so the first entry logs an offset near zero and later stages
        // include the framework's own setup time.
        activityStartedAt = SystemClock.elapsedRealtime()
        timing("activity-created")
        super.onCreate(savedInstanceState)
        timing("super-oncreate-end")
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.decorView.setBackgroundColor(Color.BLACK)

        val streamUrl = intent.dataString
        // The URL is kept only in the local streamUrl, which is what gets checked and played
        // below.
        intent.data = null
        if (streamUrl.isNullOrBlank()) {
            setContentView(TextView(this).apply {
                text = "No stream URL"
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.BLACK)
            })
            return
        }

        timing("assets-copy-start")
        val configDir = File(filesDir, "official_mpv_probe").apply { mkdirs() }
        // Overwrites cacert.pem on every launch; the view's tls-ca-file option points at this same
        // path under filesDir/official_mpv_probe.
        assets.open("official_mpv_probe/cacert.pem").use { input ->
            File(configDir, "cacert.pem").outputStream().use { output -> input.copyTo(output) }
        }
        timing("assets-copy-end")

        val probeCacheDir = File(cacheDir, "official_mpv_probe").apply { mkdirs() }
        timing("xml-inflate-start")
        setContentView(R.layout.activity_official_mpv_probe)
        timing("xml-inflated")
        // The non-null assertion makes a layout without mpv_probe_view fail here with an
        // exception.
        val playerView = findViewById<OfficialMpvProbeView>(R.id.mpv_probe_view)!!
        timing("view-obtained")
        playerView.timingLog = ::timing
        playerView.keepScreenOn = true
        playerView.isSaveEnabled = false
        timing("observer-register-start")
        // Added before initialize and playFile so events from the first file load reach
        // timingObserver.
        MPVLib.addObserver(timingObserver)
        timingObserverRegistered = true
        timing("observer-register-end")

        timing("initialize-start")
        // The config directory must already hold cacert.pem at this point, since the view's
        // options reference that file.
        playerView.initialize(configDir.path, probeCacheDir.path)
        timing("initialize-end")
        timing("playfile-called")
        playerView.playFile(streamUrl)
        timing("playfile-returned")
        player = playerView
    }

    override fun onDestroy() {
        timing("destroy-start")
        // The view is destroyed while timingObserver is still registered, so events raised during
        // teardown can still be logged.
        player?.destroy()
        if (timingObserverRegistered) {
            MPVLib.removeObserver(timingObserver)
            timingObserverRegistered = false
        }
        // Dropping the callback keeps the view from calling back into this activity after it is
        // destroyed.
        player?.timingLog = null
        timing("destroy-end")
        player = null
        super.onDestroy()
    }
}
