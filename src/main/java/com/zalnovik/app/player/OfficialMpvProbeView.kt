/*
 * Configures mpv for hardware-decoded GPU playback and reports surface and option stages through
 * the optional timingLog callback. The surface callbacks wrap the base class handlers with log
 * lines and keep playbackSurfaceReady in step, firing onPlaybackSurfaceReady only after the base
 * surfaceCreated has finished. initOptions sets output, decoding, audio, TLS and cache options,
 * postInitOptions turns off position saving, and observeProperties registers no properties and
 * only logs.
 */
package com.zalnovik.app.player

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.WindowManager
import `is`.xyz.mpv.BaseMPVView
import `is`.xyz.mpv.MPVLib
import java.io.File

/** mpv view for the probe activity that reports surface and init stages to [timingLog]. */
class OfficialMpvProbeView(
    context: Context,
    attributeSet: AttributeSet,
) : BaseMPVView(context, attributeSet) {
    /**
     * Must match the directory the probe activity copies cacert.pem into, because tls-ca-file
     * below reads from it.
     */
    private val configDirectory = File(context.filesDir, "official_mpv_probe")
    internal var timingLog: ((String) -> Unit)? = null
    internal var playbackSurfaceReady: Boolean = false
        private set
    internal var onPlaybackSurfaceReady: (() -> Unit)? = null

    override fun surfaceCreated(holder: SurfaceHolder) {
        timingLog?.invoke("surface-created")
        super.surfaceCreated(holder)
        // Set after super.surfaceCreated so the flag and the callback follow the base class
        // handling of the new surface.
        playbackSurfaceReady = true
        onPlaybackSurfaceReady?.invoke()
        timingLog?.invoke("surface-created-end-attached-loadfile-submitted")
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        timingLog?.invoke("surface-changed")
        super.surfaceChanged(holder, format, width, height)
        timingLog?.invoke("surface-changed-end")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Cleared before the base handler runs, so the flag already reads false while the surface
        // is being torn down.
        playbackSurfaceReady = false
        timingLog?.invoke("surface-destroyed")
        super.surfaceDestroyed(holder)
        timingLog?.invoke("surface-destroyed-end")
    }

    override fun initOptions() {
        timingLog?.invoke("init-options-start")
        MPVLib.setOptionString("profile", "fast")
        setVo("gpu")

        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("DEPRECATION")
        MPVLib.setOptionString("display-fps-override", windowManager.defaultDisplay.mode.refreshRate.toString())

        MPVLib.setOptionString("video-sync", "audio")
        MPVLib.setOptionString("gpu-context", "android")
        MPVLib.setOptionString("opengl-es", "yes")
        // mpv tries these in order: mediacodec first, then mediacodec-copy.
        MPVLib.setOptionString("hwdec", "mediacodec,mediacodec-copy")
        MPVLib.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")
        MPVLib.setOptionString("ao", "audiotrack,opensles")
        MPVLib.setOptionString("audio-set-media-role", "yes")

        MPVLib.setOptionString("tls-verify", "yes")
        MPVLib.setOptionString("tls-ca-file", File(configDirectory, "cacert.pem").path)
        MPVLib.setOptionString("input-default-bindings", "yes")

        // Forward and back demuxer caches are each 64 MiB on Android 8.1 and later, otherwise 32
        // MiB; 64 * 1024 * 1024 gives 67108864 bytes.
        val cache = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) 64 else 32
        MPVLib.setOptionString("demuxer-max-bytes", "${cache * 1024 * 1024}")
        MPVLib.setOptionString("demuxer-max-back-bytes", "${cache * 1024 * 1024}")
        // all=no silences mpv's log output; postInitOptions sets it again.
        MPVLib.setOptionString("msg-level", "all=no")
    }

    override fun postInitOptions() {
        timingLog?.invoke("post-init-options-start")
        MPVLib.setOptionString("save-position-on-quit", "no")
        MPVLib.setOptionString("msg-level", "all=no")
    }

    override fun observeProperties() {
        timingLog?.invoke("initialize-observe-properties")
    }
}
