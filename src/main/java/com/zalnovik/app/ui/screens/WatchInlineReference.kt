/*
 * Packs the player screen's scope, player and fourteen captured values into one object that can be
 * passed wherever a (program, action) callback is expected. Each invocation forwards those values,
 * followed by the program and action, to watchInline. The MutableState fields are the same objects
 * the creating screen holds, so state written during a call is what that screen reads. One
 * instance can be handed out in place of a lambda that captures all fourteen values.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import kotlinx.coroutines.CoroutineScope

internal class WatchInlineReference(
    private val scope: CoroutineScope,
    private val channelState: MutableState<PremiumChannel>,
    private val archiveState: MutableState<PremiumProgram?>,
    private val diagnostics: MobilePremiumPlaybackDiagnostics,
    private val operationState: MutableIntState,
    private val player: ExoPlayer,
    private val controlsState: MutableState<Boolean>,
    private val scrubState: MutableState<Float?>,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val menuState: MutableState<String?>,
    private val overlayState: MutableState<MobilePlayerOverlayState?>,
    private val archiveOpeningState: MutableState<Boolean>,
    private val inlineGuide: MobileInlineGuideState,
) : (PremiumProgram, MobileProgramAction) -> Unit {
    override fun invoke(program: PremiumProgram, action: MobileProgramAction) {
        watchInline(
            scope, channelState, archiveState, diagnostics, operationState, player,
            controlsState, scrubState, errorState, loadingState, menuState,
            overlayState, archiveOpeningState, inlineGuide, program, action
        )
    }
}
