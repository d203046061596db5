/*
 * Resolves the archived recording of one program on a channel, then either starts it through play
 * or reports that the archive is unavailable. The repository first finds the archive entry and
 * then a playback URL for that entry. A live URL is never substituted. A generation number
 * captured by the caller guards every state write, so a request superseded while suspended leaves
 * the UI untouched. Coroutine cancellation is rethrown, and any other exception becomes an error
 * message.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun playExactArchive(
    channel: PremiumChannel,
    program: PremiumProgram,
    generation: Int,
    operationState: MutableIntState,
    diagnostics: MobilePremiumPlaybackDiagnostics,
    player: ExoPlayer,
    scope: CoroutineScope,
    controlsState: MutableState<Boolean>,
    scrubState: MutableState<Float?>,
    archiveState: MutableState<PremiumProgram?>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    channelState: MutableState<PremiumChannel>,
    menuState: MutableState<String?>,
    overlayState: MutableState<MobilePlayerOverlayState?>,
) {
    try {
        // Сначала сам архив, затем — его URL воспроизведения. Не подставляем live-адрес.
        val rawArchive =
            PremiumTvRepository.resolveExactArchive(channel, program)
        val archive = rawArchive
        val url = archive?.let {
            PremiumTvRepository.archivePlaybackUrl(
                channel,
                it
            )
        }
        // If operationOf now returns a different number, another operation started in the
        // meantime, so this result is dropped without touching loading or error state.
        if (generation != operationOf(operationState)) {
            return
        }
        val currentArchive = archive
        val currentUrl = url
        if (currentArchive == null || currentUrl == null) {
            setLoading(loadingState, false)
            setError(errorState, "Архив этой передачи недоступен")
        } else {
            play(
                diagnostics,
                player,
                scope,
                controlsState,
                scrubState,
                archiveState,
                errorState,
                loadingState,
                channelState,
                operationState,
                menuState,
                overlayState,
                currentUrl,
                currentArchive
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine still cancels this call instead of showing an
        // error.
        throw e
    } catch (_: Exception) {
        // Same generation check as above: a stale failure is ignored.
        if (generation == operationOf(operationState)) {
            setLoading(loadingState, false)
            setError(errorState, "Не удалось открыть архив")
        }
    }
}
