/*
 * Plays a stream URL with mpv into a SurfaceView and reports first frame, pause, buffering and
 * errors through callbacks. prepareAndPlay records the URL and starts a new load generation, and
 * initialize creates and configures the mpv instance on first use. The file is only loaded once
 * both an initialized instance and an attached surface exist, so the URL and the surface may
 * arrive in either order. mpv events are posted to the main looper and dropped if a newer load has
 * started or the player is released. The composable hosts the SurfaceView and forwards its surface
 * callbacks to attach, surfaceSizeChanged and detach.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import dev.jdtech.mpv.MPVLib
import android.view.SurfaceView
import android.view.View
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.viewinterop.AndroidView

internal class PremiumOrigMpvPlayer(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var mpvInstance: MPVLib? = null
    /**
     * requireNotNull throws while no instance exists, so callers check initialized or created
     * before touching mpv.
     */
    private val mpv: MPVLib get() = requireNotNull(mpvInstance)
    var onFirstFrame: (() -> Unit)? = null
    var onPaused: ((Boolean) -> Unit)? = null
    var onBuffering: ((Boolean) -> Unit)? = null
    var onError: (() -> Unit)? = null
    private var attachedHolder: SurfaceHolder? = null
    /**
     * created is set as soon as MPVLib.create returns, so release can destroy an instance whose
     * configuration failed. initialized is set only after all options and observers are in place.
     */
    private var created = false
    private var initialized = false
    private var released = false
    /**
     * Each prepareAndPlay increments this value. dispatch captures it when an event arrives, so an
     * event queued for load 3 is discarded if load 4 began before it ran.
     */
    private var loadGeneration: Long = 0L
    /**
     * The URL waits here until initialization and a surface both exist. It is cleared only after
     * loadfile succeeds, so a failed load leaves it for the next attach.
     */
    private var pendingUrl: String? = null
    private var firstFrame = false
    private var playbackStarted = false
    private var fileStarted = false
    /**
     * Holds a pause requested before the file is loaded, so loadPending can apply it right after
     * loadfile.
     */
    private var requestedPause = false
    // true — initialize() не запускает mpv в этой сборке и сообщает об ошибке.
    private val disableForOfficialProbeBuild: Boolean = true

    private val observer = object : MPVLib.EventObserver {
        override fun eventProperty(property: String) = Unit
        // Buffering is reported as true until the first frame arrives. For example, value false
        // with firstFrame false still calls onBuffering(true).
        override fun eventProperty(property: String, value: Boolean) = dispatch { if (property == "pause") onPaused?.invoke(value) else if (property == "paused-for-cache") onBuffering?.invoke(value || !firstFrame) }
        override fun eventProperty(property: String, value: Long) = Unit
        override fun eventProperty(property: String, value: Double) = Unit
        override fun eventProperty(property: String, value: String) = dispatch { if (property == "hwdec-current") logHwdec(value) }
        override fun event(eventId: Int) = dispatch {
            // 21 — MPV_EVENT_PLAYBACK_RESTART, 6 — MPV_EVENT_START_FILE, 7 — MPV_EVENT_END_FILE
            when (eventId) {
                6 -> fileStarted = true
                21 -> {
                    // Playback restart also marks the first frame through frameUpdated. That call
                    // does nothing after the first time in the same load.
                    playbackStarted = true; log("playback-started"); logHwdec(mpv.getPropertyString("hwdec-current"))
                    // Missing width, height or fps values are logged as 0.
                    val width = mpv.getPropertyInt("width") ?: 0; val height = mpv.getPropertyInt("height") ?: 0
                    val fps = mpv.getPropertyDouble("container-fps") ?: 0.0; log("video-format=${width}x${height} fps=$fps"); frameUpdated()
                }
                // End of file is treated as a failure for a live stream and surfaces through
                // onError; an end of the previous file before the current one starts is ignored.
                7 -> if (fileStarted) error("end-file")
            }
        }
    }
    /**
     * Both checks run on the main thread when the posted block executes, not when the event is
     * received.
     */
    private fun dispatch(block: () -> Unit) { val generation = loadGeneration; main.post { if (!released && generation == loadGeneration) block() } }
    private fun log(message: String) = Log.d("PremiumOrigMPV", message)
    private fun logHwdec(value: String?) =
        log("hwdec-current=" + when (value) { "mediacodec-copy", "mediacodec", "no" -> value; "" -> "unavailable"; null -> "unavailable"; else -> "unexpected" })
    /**
     * With stage "loadfile" and an IOException, this logs "error=loadfile:IOException" and then
     * calls onError.
     */
    private fun error(stage: String, cause: Throwable? = null) { Log.e("PremiumOrigMPV", "error=$stage${cause?.javaClass?.simpleName?.let { ":$it" }.orEmpty()}"); onError?.invoke() }
    private fun initialize(): Boolean {
        if (released) return false
        if (disableForOfficialProbeBuild) {
            error("disabled-for-official-probe-build")
            return false
        }
        if (initialized) return true
        if (Build.VERSION.SDK_INT < 26) { error("requires-android-8"); return false }
        return try {
            mpvInstance = MPVLib.create(context).also { created = true }
            log("requested-hwdec=$HWDEC")
            listOf("msg-level" to "all=no", "vo" to "gpu", "gpu-context" to "android", "hwdec" to HWDEC,
                "load-scripts" to "no", "user-agent" to USER_AGENT, "http-header-fields" to "Accept: */*,Connection: keep-alive")
                .forEach { if (mpv.setOptionString(it.first, it.second) < 0) throw IllegalStateException("option") }
            mpv.init()
            // The version is logged only if it is at most 80 characters from the allowed set;
            // otherwise "unavailable" is logged.
            val version = runCatching { mpv.getPropertyString("mpv-version") }.getOrNull()?.takeIf { it.length <= 80 && it.matches(Regex("[A-Za-z0-9 ._+()/-]+")) }
            log("mpv-version=${version ?: "unavailable"}")
            // force-window stays off until a surface is attached; attach switches it on.
            if (mpv.setOptionString("force-window", "no") < 0) throw IllegalStateException("option")
            // формат 3 — флаг, 1 — строка
            mpv.observeProperty("pause", 3); mpv.observeProperty("paused-for-cache", 3)
            mpv.observeProperty("hwdec-current", 1); mpv.addObserver(observer); initialized = true; log("initialized"); true
        } catch (exception: Throwable) { error("initialize", exception); release(); false }
    }
    fun prepareAndPlay(url: String, alias: String) {
        log("channel=$alias")
        // Resets all per-load state before the new URL is stored, so flags left over from the
        // previous channel cannot fire callbacks for this one.
        loadGeneration += 1; firstFrame = false; playbackStarted = false; fileStarted = false; requestedPause = false; pendingUrl = url
        // Without an attached surface the URL stays pending, and attach loads it later.
        if (initialize() && attachedHolder != null) loadPending()
    }
    private fun loadPending() {
        val url = pendingUrl ?: return
        try { mpv.command(arrayOf("loadfile", url, "replace")); mpv.setPropertyBoolean("pause", requestedPause); pendingUrl = null }
        catch (exception: Throwable) { error("loadfile", exception) }
    }
    fun attach(holder: SurfaceHolder, width: Int, height: Int) {
        log("surfaceCreated")
        // The same holder arriving again is treated as a resize only.
        if (attachedHolder === holder) { surfaceSizeChanged(holder, width, height); return }
        if (!initialize()) return
        // A different holder replaces the current one.
        if (attachedHolder != null) detach()
        try { mpv.attachSurface(holder.surface); attachedHolder = holder; log("surfaceAttached")
            mpv.setPropertyString("vo", "gpu")
            if (mpv.setOptionString("force-window", "yes") < 0) throw IllegalStateException("option"); log("force-window=yes")
            surfaceSizeChanged(holder, width, height); loadPending()
        } catch (exception: Throwable) { detach(); error("attach-surface", exception) }
    }
    fun surfaceSizeChanged(holder: SurfaceHolder, width: Int, height: Int) {
        // Ignores sizes for a holder that is not the attached one, and sizes with a zero or
        // negative side such as 0x1080.
        if (released || !initialized || attachedHolder !== holder || width <= 0 || height <= 0) return
        try { mpv.setPropertyString("android-surface-size", "${width}x$height"); log("surfaceSize=${width}x$height") } catch (exception: Throwable) { error("surface-size", exception) }
    }
    fun detach(holder: SurfaceHolder? = null) {
        // A null argument detaches whatever is attached, while a given holder must match the
        // attached one.
        if ((holder != null && attachedHolder !== holder) || attachedHolder == null) return; log("surfaceDestroyed")
        // The finally block clears the holder even when mpv throws, so a later attach does not try
        // to detach it again.
        try { if (initialized) { mpv.setPropertyString("vo", "null"); mpv.setPropertyString("force-window", "no"); mpv.detachSurface() } }
        finally { attachedHolder = null }
    }
    fun frameUpdated() {
        // onFirstFrame fires at most once per load, and only after playback has started.
        if (released || !playbackStarted || firstFrame) return; firstFrame = true; log("FIRST_FRAME"); onFirstFrame?.invoke()
    }
    /**
     * The pause is recorded even before initialization and applied by loadPending.
     */
    fun setPaused(paused: Boolean) { requestedPause = paused; if (initialized) try { mpv.setPropertyBoolean("pause", paused) } catch (exception: Throwable) { error("pause", exception) } }
    /**
     * For example, an audio track with id 2 and language "und" becomes (2, "Дорожка 2"). Any mpv
     * failure returns an empty list without calling onError.
     */
    fun audioTracks(): List<Pair<Int, String>> = if (!initialized) emptyList() else try {
        val count = mpv.getPropertyInt("track-list/count") ?: 0
        (0 until count).mapNotNull { index ->
            if (mpv.getPropertyString("track-list/$index/type") != "audio") return@mapNotNull null
            val trackId = mpv.getPropertyInt("track-list/$index/id") ?: return@mapNotNull null
            val language = mpv.getPropertyString("track-list/$index/lang")?.takeUnless { it.isBlank() || it == "und" }
            trackId to (language ?: "Дорожка $trackId")
        }
    } catch (_: Throwable) { emptyList() }
    /**
     * Passing null hands audio track choice back to mpv with "auto".
     */
    fun selectAudio(id: Int?) { if (!initialized) return; try { if (id == null) mpv.setPropertyString("aid", "auto") else mpv.setPropertyInt("aid", id) } catch (exception: Throwable) { error("audio", exception) } }
    /**
     * released is set first, so initialize and any dispatch posted later do nothing. Posts already
     * queued are removed before mpv is destroyed.
     */
    fun release() { if (released) return; released = true; pendingUrl = null; main.removeCallbacksAndMessages(null)
        try { detach() } catch (exception: Throwable) { error("detach-surface", exception) }
        try { if (initialized) mpv.removeObserver(observer); if (created) mpv.destroy() } catch (exception: Throwable) { error("destroy", exception) }
        finally { initialized = false; created = false; mpvInstance = null; onFirstFrame = null; onPaused = null; onBuffering = null; onError = null; log("released") } }
    private companion object { const val HWDEC = "mediacodec-copy"; const val USER_AGENT = "Mozilla/5.0 (Linux; Android TV; ZalnoVik) AppleWebKit/537.36 Chrome/120 Safari/537.36" }
}

@Composable
internal fun PremiumOrigMpvOutput(
    player: PremiumOrigMpvPlayer,
    modifier: Modifier
) {
    // key(player) creates a new SurfaceView when a different player instance is passed, so each
    // player gets its own surface.
    key(player) {
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    // The video surface never takes focus, by key or by touch.
                    isFocusable = false
                    isFocusableInTouchMode = false
                    isClickable = false
                    isLongClickable = false
                    keepScreenOn = true
                    visibility = View.VISIBLE
                    alpha = 1f
                    holder.addCallback(object : SurfaceHolder.Callback {
                        override fun surfaceCreated(holder: SurfaceHolder) {
                            // surfaceFrame supplies the initial size, since surfaceChanged may
                            // arrive later.
                            val frame = holder.surfaceFrame
                            player.attach(holder, frame.width(), frame.height())
                        }

                        override fun surfaceChanged(
                            holder: SurfaceHolder,
                            format: Int,
                            width: Int,
                            height: Int
                        ) {
                            player.surfaceSizeChanged(holder, width, height)
                        }

                        override fun surfaceDestroyed(holder: SurfaceHolder) {
                            player.detach(holder)
                        }
                    })
                }
            },
            modifier = modifier
                .fillMaxSize()
                .focusProperties { canFocus = false },
            onRelease = { view -> player.detach(view.holder) }
        )
    }
}
