/*
 * Logs diagnostics for premium-channel playback by implementing Media3's AnalyticsListener and
 * writing tagged debug lines for playback state, video codec, audio routing and HLS loading.
 * start() resets the per-session fields (alias, quality, mode, decoder, first-frame flag, video
 * counters), and every later line carries them as a prefix, so start should run before the new
 * media loads. onVideoEnabled hands over the DecoderCounters that snapshot() later reads. Each
 * free-text value passes through mobileDiagnosticAtom, which redacts URLs, replaces separators and
 * whitespace and caps the length.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.media.AudioManager
import android.media.MediaCodecList
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.hls.HlsManifest
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import com.zalnovik.app.MyApplication
import com.zalnovik.app.data.premium.PremiumChannel
import java.io.IOException

@OptIn(UnstableApi::class)
class MobilePremiumPlaybackDiagnostics : AnalyticsListener {
    /**
     * Sanitised channel alias that prefixes every log line, including the Hls lines. It stays
     * empty until start runs.
     */
    private var alias = ""
    private var quality = "SD"
    private var mode = "LIVE"
    private var decoder = "unknown"
    private var firstFrame = false
    /**
     * Set by the audio enable and disable callbacks and read by onEvents. start does not reset it,
     * so it follows the renderer rather than the session.
     */
    private var audioRendererEnabled = false
    /**
     * Counters from the most recent onVideoEnabled. start clears them, so snapshot skips the
     * counter line until video is enabled again.
     */
    private var videoCounters: DecoderCounters? = null
    /**
     * Keeps the device decoder dump to one run per instance, however many times start is called.
     */
    private var decodersLogged = false

    /**
     * Resets the session state, then logs which URL field the channel offers. A null channel gives
     * alias "none", quality SD and selection "missing-channel".
     */
    fun start(channel: PremiumChannel?, archive: Boolean) {
        if (!decodersLogged) {
            logDeviceDecoders()
            decodersLogged = true
        }
        alias = mobileDiagnosticAtom(channel?.alias)
        quality = if (channel?.isHd == true) "HD" else "SD"
        mode = if (archive) "ARCHIVE" else "LIVE"
        firstFrame = false
        decoder = "unknown"
        videoCounters = null
        // Reports which URL field is filled: proxy counts only when url is blank. For example, url
        // "" with a non-blank proxyUrl gives "proxy", and both blank gives "empty".
        val urlSelection =
            when {
                channel == null -> "missing-channel"
                channel.url.isNotBlank() -> "primary"
                !channel.proxyUrl.isNullOrBlank() -> "proxy"
                else -> "empty"
            }
        playback("load-request urlSelection=$urlSelection")
        codec("firstFrame=false")
    }

    /**
     * The "12s" checkpoint label is fixed text and is written whenever this is called. The counter
     * line appears only once video counters exist.
     */
    fun snapshot(state: Int, playing: Boolean) {
        videoCounters?.let { counters ->
            counters.ensureUpdated()
            codec(
                "queuedVideoInputs=${counters.queuedInputBufferCount} " +
                    "renderedVideoOutputs=${counters.renderedOutputBufferCount} " +
                    "skippedVideoOutputs=${counters.skippedOutputBufferCount} droppedVideoBuffers=${counters.droppedBufferCount}"
            )
        }
        codec("checkpoint=12s state=$state playing=$playing")
        playback("checkpoint=12s state=$state playing=$playing firstFrame=$firstFrame")
    }

    /**
     * Public so callers outside the listener can add playback events with the same prefix.
     */
    fun playback(event: String) {
        Log.d("MobilePremiumPlayback", "alias=$alias quality=$quality mode=$mode $event")
    }

    /**
     * Unlike playback lines, codec lines carry the current decoder name and first-frame flag
     * rather than the mode.
     */
    private fun codec(event: String) {
        Log.d("MobilePremiumCodec", "alias=$alias quality=$quality decoder=$decoder firstFrame=$firstFrame $event")
    }

    /**
     * Numeric fields print Format.NO_VALUE (-1) when unknown. drm reports only whether DRM init
     * data is present.
     */
    private fun format(value: Format): String =
        "mime=${mobileDiagnosticAtom(value.sampleMimeType)} codecs=${mobileDiagnosticAtom(value.codecs)} " +
            "width=${value.width} height=${value.height} fps=${value.frameRate} bitrate=${value.bitrate} drm=${value.drmInitData != null}"

    override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
        // Any state other than buffering, ready or ended, including STATE_IDLE, is labelled idle.
        playback("state=$state ${when (state) {
            Player.STATE_BUFFERING -> "buffering"
            Player.STATE_READY -> "ready"
            Player.STATE_ENDED -> "ended"
            else -> "idle"
        }}")
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        // Stored so that every later codec line names this decoder, until start resets it to
        // "unknown".
        decoder = mobileDiagnosticAtom(decoderName)
        codec("decoder-init")
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        codec(format(format))
    }

    override fun onRenderedFirstFrame(eventTime: AnalyticsListener.EventTime, output: Any, renderTimeMs: Long) {
        // Set before logging, so the codec line shows firstFrame=true both in its prefix and in
        // its event text.
        firstFrame = true
        playback("first-frame")
        codec("firstFrame=true")
    }

    override fun onVideoCodecError(eventTime: AnalyticsListener.EventTime, videoCodecError: Exception) {
        codec("error=${mobileDiagnosticAtom(videoCodecError::class.java.simpleName)}")
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        // Logs the error code name first. Renderer details follow only for ExoPlaybackException.
        playback("error=${mobileDiagnosticAtom(error.errorCodeName)}")
        (error as? ExoPlaybackException)?.let { exoError ->
            codec("renderer=${mobileDiagnosticAtom(exoError.rendererName)} formatSupport=${exoError.rendererFormatSupport}")
            exoError.rendererFormat?.let { codec(format(it)) }
        }
        // Walks the error and its causes until a cause is null, capped at 8 entries so that a long
        // or cyclic chain still ends. It writes one line per class name.
        generateSequence(error as Throwable) { it.cause }.take(8).forEach { throwable ->
            codec("error=${mobileDiagnosticAtom(throwable::class.java.simpleName)}")
            // Decoder initialisation failures add the requested MIME type, whether a secure
            // decoder was needed and the name of the codec that failed.
            when (throwable) {
                is MediaCodecRenderer.DecoderInitializationException -> codec(
                    "decoderInitMime=${mobileDiagnosticAtom(throwable.mimeType)} secureDecoder=${throwable.secureDecoderRequired} " +
                        "failedDecoder=${mobileDiagnosticAtom(throwable.codecInfo?.name)} diagnostic=${mobileDiagnosticAtom(throwable.diagnosticInfo)}"
                )
            }
        }
    }

    override fun onTracksChanged(eventTime: AnalyticsListener.EventTime, tracks: Tracks) {
        playback("tracks-changed")
        val videoGroups = tracks.groups.filter { it.type == C.TRACK_TYPE_VIDEO }
        // audioOnly is true when no video group is selected, and also when there are no video
        // groups at all, because none() on an empty list is true.
        codec("audioOnly=${videoGroups.none { it.isSelected }} audioSelected=${tracks.isTypeSelected(C.TRACK_TYPE_AUDIO)}")
        for (groupIndex in videoGroups.indices) {
            val group = videoGroups[groupIndex]
            for (trackIndex in 0 until group.length) {
                // Selected video tracks are also written to the Hls tag, so the chosen height,
                // frame rate and codec can be read apart from the full track list.
                if (group.isTrackSelected(trackIndex)) {
                    val selectedFormat = group.getTrackFormat(trackIndex)
                    Log.d("MobilePremiumHls", "alias=$alias selectedHeight=${selectedFormat.height} selectedFps=${selectedFormat.frameRate} selectedCodec=${mobileDiagnosticAtom(selectedFormat.codecs)}")
                }
                // Every track is logged, selected or not, with its support status and format.
                codec(
                    "track=$trackIndex selected=${group.isTrackSelected(trackIndex)} supported=${group.isTrackSupported(trackIndex)} " +
                        format(group.getTrackFormat(trackIndex))
                )
            }
        }
    }

    private fun audio(event: String) {
        Log.d("MobilePremiumAudio", "alias=$alias quality=$quality mode=$mode $event")
    }

    override fun onAudioEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        audioRendererEnabled = true
        audio("rendererEnabled=true")
    }

    override fun onAudioDisabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        audioRendererEnabled = false
        audio("rendererEnabled=false")
    }

    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long
    ) {
        audio("audio-decoder=${mobileDiagnosticAtom(decoderName)}")
    }

    override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
        audio("audio-sink-error=${mobileDiagnosticAtom(audioSinkError::class.java.simpleName)}")
    }

    /**
     * Runs only for batches holding a tracks or playback-state change. It reads the current tracks
     * and parameters from the player rather than from an event time.
     */
    override fun onEvents(player: Player, events: AnalyticsListener.Events) {
        if (!events.contains(Player.EVENT_TRACKS_CHANGED) && !events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) return
        val audioGroups = player.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val parameters = player.trackSelectionParameters
        // Reaches the system audio service through the application singleton, to report mute and
        // volume for the music stream.
        val audioManager = MyApplication.instance.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        audio(
            "tracks-changed audioGroupCount=${audioGroups.size} audioTrackCount=${audioGroups.sumOf { it.length }} " +
                "selected=${player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)} " +
                "audio-selected=${player.currentTracks.isTypeSelected(C.TRACK_TYPE_AUDIO)} " +
                "rendererEnabled=$audioRendererEnabled trackTypeDisabled=${parameters.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)} " +
                "muted=${audioManager.isStreamMute(AudioManager.STREAM_MUSIC)} playerVolume=${player.volume} " +
                "deviceVolumeNonzero=${streamVolume > 0} audioOverrides=${parameters.overrides.values.count { it.type == C.TRACK_TYPE_AUDIO }} " +
                "preferredLanguages=${parameters.preferredAudioLanguages.joinToString(",") { mobileDiagnosticAtom(it) }} " +
                "maxChannels=${parameters.maxAudioChannelCount} audioUsage=${player.audioAttributes.usage} " +
                "audioContentType=${player.audioAttributes.contentType}"
        )
        // The group index counts within the filtered audio groups, not within all track groups.
        for (groupIndex in audioGroups.indices) {
            val group = audioGroups[groupIndex]
            for (trackIndex in 0 until group.length) {
                val fmt = group.getTrackFormat(trackIndex)
                audio(
                    "group=$groupIndex track=$trackIndex supported=${group.isTrackSupported(trackIndex)} " +
                        "support=${group.getTrackSupport(trackIndex)} selected=${group.isTrackSelected(trackIndex)} " +
                        "mime=${mobileDiagnosticAtom(fmt.sampleMimeType)} codecs=${mobileDiagnosticAtom(fmt.codecs)} " +
                        "channels=${fmt.channelCount} sampleRate=${fmt.sampleRate} language=${mobileDiagnosticAtom(fmt.language ?: "none")} " +
                        "label=${mobileDiagnosticAtom(fmt.label ?: "none")} roleFlags=${fmt.roleFlags} selectionFlags=${fmt.selectionFlags}"
                )
            }
        }
    }

    override fun onVideoEnabled(eventTime: AnalyticsListener.EventTime, decoderCounters: DecoderCounters) {
        // Kept for snapshot. Only start clears it.
        videoCounters = decoderCounters
    }

    override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData) {
        // dataType is the numeric Media3 data-type constant, for example manifest or media.
        Log.d("MobilePremiumHls", "alias=$alias load-completed dataType=${mediaLoadData.dataType} bytes=${loadEventInfo.bytesLoaded} durationMs=${loadEventInfo.loadDurationMs}")
    }

    override fun onLoadError(eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData, error: IOException, wasCanceled: Boolean) {
        // The status is -1 unless the error carries an HTTP response code, as with timeouts or
        // connection failures.
        val status = (error as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: -1
        codec("sourceError=${mobileDiagnosticAtom(error::class.java.simpleName)} dataType=${mediaLoadData.dataType} canceled=$wasCanceled httpStatus=$status")
    }

    override fun onDrmSessionManagerError(eventTime: AnalyticsListener.EventTime, error: Exception) {
        codec("drmError=${mobileDiagnosticAtom(error::class.java.simpleName)}")
    }

    override fun onTimelineChanged(eventTime: AnalyticsListener.EventTime, reason: Int) {
        val timeline = eventTime.timeline
        // An empty timeline has no window to read, and windowCount - 1 would be -1.
        if (timeline.isEmpty) return
        // Clamps the index into range. For example, windowIndex 3 with 2 windows reads window 1.
        val index = eventTime.windowIndex.coerceIn(0, timeline.windowCount - 1)
        val window = timeline.getWindow(index, Timeline.Window())
        // Non-HLS manifests return here, so "media-item-ready" is logged only for HLS.
        val manifest = window.manifest as? HlsManifest ?: return
        playback("media-item-ready")
        val multivariant = manifest.multivariantPlaylist
        // muxedAudio reports whether the multivariant playlist declares an audio format carried
        // inside the variants.
        audio("hlsAudioRenditions=${multivariant.audios.size} muxedAudio=${multivariant.muxedAudioFormat != null}")
        multivariant.audios.forEachIndexed { index, rendition ->
            rendition.format.let { format ->
                audio(
                    "rendition=$index mime=${mobileDiagnosticAtom(format.sampleMimeType)} codecs=${mobileDiagnosticAtom(format.codecs)} " +
                        "channels=${format.channelCount} sampleRate=${format.sampleRate} language=${mobileDiagnosticAtom(format.language ?: "none")} " +
                        "selectionFlags=${format.selectionFlags} roleFlags=${format.roleFlags}"
                )
            }
        }
        // master is true only when some tag starts with one of the two variant stream tags, so a
        // playlist without such tags reports false even when it lists variants.
        Log.d("MobilePremiumHls", "alias=$alias master=${manifest.multivariantPlaylist.tags.any { it.startsWith("#EXT-X-STREAM-INF") || it.startsWith("#EXT-X-I-FRAME-STREAM-INF") }} variantCount=${manifest.multivariantPlaylist.variants.size}")
        // live is derived from the absence of the end-list tag in the media playlist.
        codec("playlist=HLS master=${manifest.multivariantPlaylist.tags.any { it.startsWith("#EXT-X-STREAM-INF") || it.startsWith("#EXT-X-I-FRAME-STREAM-INF") }} media=true type=${manifest.mediaPlaylist.playlistType} live=${!manifest.mediaPlaylist.hasEndTag}")
        // Logs one format line per variant, in playlist order.
        manifest.multivariantPlaylist.variants.forEachIndexed { index, variant ->
            codec("variant=$index ${format(variant.format)}")
        }
    }

    // Logs the H.264/HEVC decoders of the device with their sizes, frame rates and profile levels.
    private fun logDeviceDecoders() {
        try {
            // Encoders are dropped, so only decoders from the full codec list are examined.
            val codecs = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.filterNot { it.isEncoder }.iterator()
            while (codecs.hasNext()) {
                val info = codecs.next()
                // Only H.264 and H.265 types of each decoder are probed.
                for (mime in info.supportedTypes.filter { it == MimeTypes.VIDEO_H264 || it == MimeTypes.VIDEO_H265 }) {
                    try {
                        // The catch is per type, so one decoder whose capabilities cannot be read
                        // does not stop the rest.
                        val caps = info.getCapabilitiesForType(mime)
                        // A decoder with no video capabilities throws here and is logged as
                        // capabilities-unavailable.
                        val video = requireNotNull(caps.videoCapabilities)
                        Log.d(
                            "MobilePremiumCodec",
                            "deviceDecoder=${mobileDiagnosticAtom(info.name)} mime=$mime widths=${video.supportedWidths} " +
                                "heights=${video.supportedHeights} fpsRange=${video.supportedFrameRates}"
                        )
                        caps.profileLevels.forEach { level ->
                            Log.d(
                                "MobilePremiumCodec",
                                "deviceDecoder=${mobileDiagnosticAtom(info.name)} mime=$mime profile=${level.profile} level=${level.level}"
                            )
                        }
                        // Probes 16:9 sizes at three frame rates, giving six checks per decoder
                        // and type. For example, height 1080 gives width 1080*16/9 = 1920, and 720
                        // gives 1280.
                        listOf(720, 1080).forEach { height ->
                            listOf(25.0, 50.0, 60.0).forEach { fps ->
                                Log.d(
                                    "MobilePremiumCodec",
                                    "deviceDecoder=${mobileDiagnosticAtom(info.name)} mime=$mime width=${height * 16 / 9} height=$height fps=$fps " +
                                        "supported=${video.areSizeAndRateSupported(height * 16 / 9, height, fps)}"
                                )
                            }
                        }
                    } catch (e: Exception) {
                        Log.d("MobilePremiumCodec", "deviceDecoder=${mobileDiagnosticAtom(info.name)} mime=$mime capabilities-unavailable")
                    }
                }
            }
        } catch (e: Exception) {
            // Reached only if the codec list itself cannot be built or iterated.
            Log.d("MobilePremiumCodec", "deviceDecoderList=unavailable")
        }
    }
}

/**
 * Null or blank input becomes "none". Otherwise URLs up to the next whitespace become
 * URL_REDACTED, then |, ;, ' and & are replaced by tokens. Whitespace runs are replaced last, and
 * the result is cut to 120 characters. For example, "a b|c" becomes "a_b_PIPE_c".
 */
private fun mobileDiagnosticAtom(value: String?): String {
    if (value.isNullOrBlank()) return "none"
    return value
        .replace(Regex("""https?://[^\s]+"""), "URL_REDACTED")
        .replace("|", "_PIPE_")
        .replace(";", "_SC_")
        .replace("'", "_Q_")
        .replace("&", "_AMP_")
        .replace(Regex("""\s+"""), "_")
        .take(120)
}
