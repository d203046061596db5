/*
 * Shows the phone premium TV catalogue by loading channels off the main thread, then showing a
 * spinner, an error card with retry, or the channel browser, with an optional program guide drawn
 * on top. Tapping retry bumps a counter, which restarts the load effect. Picking a channel or a
 * guide program opens the player route. For archive picks, the start time and date are first
 * stored in this screen's back stack entry. A separate helper maps screen width to a grid column
 * count.
 */
package com.zalnovik.app.ui.screens

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.zalnovik.app.data.premium.PremiumCatalogError
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import com.zalnovik.app.data.premium.PremiumTvRepository
import com.zalnovik.app.data.premium.premiumCatalogError
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun MobilePremiumTvScreen(navController: NavController) {
    var channels by remember { mutableStateOf<List<PremiumChannel>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<PremiumCatalogError?>(null) }
    // Retry counter that keys the load effect, so each increment cancels any running load and
    // starts a new one.
    var retryCount by remember { mutableIntStateOf(0) }
    var selectedChannel by remember { mutableStateOf<PremiumChannel?>(null) }
    // Reset at the start of every load and passed to the browser, so each elapsed-time log is
    // measured from the latest load.
    var perfStart by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    BackHandler { navController.popBackStack() }

    LaunchedEffect(retryCount) {
        perfStart = SystemClock.elapsedRealtime()
        // The phone catalogue goes through the mobile bridge with its own ticket.
        PremiumTvRepository.useMobileAuth()
        loading = true
        loadError = null
        try {
            Log.d("MobilePremiumPerf", "channels-start")
            channels = withContext(Dispatchers.IO) {
                PremiumTvRepository.loadChannels().channels
            }
            Log.d(
                "MobilePremiumPerf",
                "channels-loaded count=${channels.size} elapsedMs=${SystemClock.elapsedRealtime() - perfStart}"
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a retry restart or leaving the screen stops the
            // load quietly instead of showing an error card.
            throw e
        } catch (e: Exception) {
            // Any other failure is turned into a catalogue error for the card, and the previous
            // channel list stays as it was.
            loadError = premiumCatalogError(e)
        } finally {
            // Runs on success, failure and cancellation, so the spinner never stays up once a load
            // ends.
            loading = false
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(IptvBlack), contentAlignment = Alignment.Center) {
        // The spinner takes priority, so the error card and the browser appear only after loading
        // is false.
        if (loading) CircularProgressIndicator(color = IptvGold)
        else loadError?.let {
            MobilePremiumDesign {
                PremiumCatalogErrorCard(
                    error = it,
                    isTv = false,
                    onRetry = { retryCount++ },
                    onManage = { navController.navigate("profile_iptv_premium") })
            }
        } ?: MobilePremiumDesign {
            CompositionLocalProvider(LocalIptvCatalogDesign provides true) {
                MobileChannelBrowser(
                    channels = channels,
                    currentAlias = null,
                    onBack = { navController.popBackStack() },
                    onPlay = { navController.navigate("premium_player/${Uri.encode(it.alias)}") },
                    onGuide = { selectedChannel = it },
                    perfStart = perfStart
                )
            }
        }
        // Placed after the main content in the same Box, so the guide covers whatever is shown
        // beneath it, including the spinner.
        selectedChannel?.let { channel -> MobileProgramGuide(
            channel = channel,
            onBack = { selectedChannel = null },
            isGold = true,
            onWatch = { program, action ->
                if (action == MobileProgramAction.ARCHIVE) {
                    // Written to the current entry before navigating, so these values end up on
                    // the entry just below the player.
                    navController.currentBackStackEntry?.savedStateHandle?.set("mobileArchiveStart", program.startTimeMs)
                    // When the program has no EPG day, the date comes from its start time in the
                    // device time zone as an ISO date string.
                    navController.currentBackStackEntry?.savedStateHandle?.set(
                        "mobileArchiveDate",
                        program.epgDay ?: Instant.ofEpochMilli(program.startTimeMs).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                    )
                }
                selectedChannel = null
                navController.navigate("premium_player/${Uri.encode(channel.alias)}")
            },
        ) }
    }
}

/**
 * Wider screens get more columns, so for example 1200 gives 3, 720 gives 2, and 599 gives 1.
 */
fun mobilePremiumColumns(widthDp: Int): Int = when {
    widthDp >= 1000 -> 3
    widthDp >= 600 -> 2
    else -> 1
}
