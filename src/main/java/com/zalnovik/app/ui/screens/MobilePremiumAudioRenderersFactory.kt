/*
 * Subclasses DefaultRenderersFactory to change only how audio renderers are built; other renderer
 * types keep the base behaviour.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.os.Handler
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/** Builds audio renderers with extension renderers always on, whatever mode is requested. */
class MobilePremiumAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    /**
     * The incoming extensionRendererMode is ignored, so even OFF still adds extension audio
     * renderers when their modules are present. In Media3's ON mode they are placed after the
     * MediaCodec renderer, acting as a fallback for formats it cannot decode.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        super.buildAudioRenderers(
            context,
            EXTENSION_RENDERER_MODE_ON,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
    }
}
