/*
 * Shows newly released episodes as a grid: five columns on TV, two elsewhere, inside a transparent
 * scaffold with a back/home top bar. NewEpisodesScreen reads the episode list and loading flag
 * from shared mainLoopState, derives sizing from the device type, and passes everything to
 * NewEpisodesContent. The content shows one of three states: loading, empty, or a grid whose first
 * cell is a full-width header. On TV, one FocusRequester is created here, handed to the episode
 * items, and asked for focus once episodes exist.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnovik.app.data.model.NewEpisode
import kotlinx.coroutines.delay

private val PremiumBlack = Color(0xFF050506)

@Composable
fun NewEpisodesScreen(
    navController: NavController,
    deviceType: DeviceType,
    isDeepLink: Boolean = false
) {
    // Reruns only when navController or isDeepLink changes, not on every recomposition.
    LaunchedEffect(navController, isDeepLink) { NavBusyGuard.enter("new_episodes") }
    val isTV = isRealTVSafe(deviceType)
    val groupState = mainLoopState
    val newEpisodes = groupState.newEpisodes
    val isLoading = groupState.isLoading
    // One flag sets all sizing: TV gets 5 columns, 18dp gaps and 34dp side padding, and other
    // devices get 2 columns with 12dp for both.
    val columns = if (isTV) 5 else 2
    val spacing = if (isTV) 18.dp else 12.dp
    val padding = if (isTV) 34.dp else 12.dp
    val requester = remember { FocusRequester() }

    // Keyed on the list size, so focus is requested again whenever the count changes, for example
    // from 0 to 12 when loading ends. The 260 ms wait gives the grid time to compose and attach
    // the requester. runCatching stops a failed request, such as one made before any item holds
    // the requester, from ending the effect with an exception.
    LaunchedEffect(isTV, newEpisodes.size) {
        if (isTV) {
            delay(260)
            if (newEpisodes.isNotEmpty()) {
                runCatching {
                    OverlayPolicy.refreshTop("NewEpisodesScreen")
                    requester.requestFocus()
                }
            }
        }
    }

    Scaffold(
        containerColor = androidx.compose.ui.graphics.Color.Transparent,
        topBar = {
            NewEpisodesTopBarSlot(isTV = isTV, controller = navController)
        },
        content = { paddingValues ->
            NewEpisodesContent(
                list = newEpisodes,
                isTV = isTV,
                controller = navController,
                columns = columns,
                spacing = spacing,
                horizontalPadding = padding,
                loadingState = mainLoopState.isLoading,
                requester = requester,
                paddingValues = paddingValues
            )
        },
    )
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
private fun NewEpisodesTopBarSlot(isTV: Boolean, controller: NavController) {
    // Remembered per controller so the top bar gets the same lambda instances across
    // recompositions.
    val onBack: () -> Unit = remember(controller) { { controller.navigateUp() } }
    // popUpTo("home") without inclusive pops the entries above the existing home destination but
    // keeps that entry, then navigates to home.
    val onHome = remember(controller) { { controller.navigate("home") { popUpTo("home") { inclusive = false } } } as () -> Unit }
    PremiumNewEpisodesTopBar(isTV = isTV, onBack = onBack, onHome = onHome)
}

@Composable
private fun NewEpisodesContent(
    list: List<NewEpisode>,
    isTV: Boolean,
    controller: NavController,
    columns: Int,
    spacing: Dp,
    horizontalPadding: Dp,
    loadingState: State<Boolean>,
    requester: FocusRequester,
    paddingValues: PaddingValues
) {
    Box(Modifier.fillMaxSize().background(PremiumBlack).padding(paddingValues)) {
        PremiumNewEpisodesBackground()

        // The loading view shows only while nothing is there to display. If a reload starts while
        // episodes are present, the grid stays on screen.
        if (loadingState.value && list.isEmpty()) {
            PremiumNewEpisodesLoading(isTV = isTV)
        } else if (list.isEmpty()) {
            PremiumNewEpisodesEmpty(isTV = isTV, onHome = remember(controller) { { controller.navigate("home") { popUpTo("home") { inclusive = false } } } as () -> Unit })
        } else {
            // The item lambda is remembered on isTV, list and controller, so it is rebuilt only
            // when one of those changes.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    end = horizontalPadding,
                    top = if (!isTV) 12.dp else 18.dp,
                    bottom = if (isTV) 36.dp else 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                content = remember(isTV, list, controller) { lambda@{
                    // maxLineSpan makes the header fill a whole row. With 5 columns and 12
                    // episodes, the layout is the header, then rows of 5, 5 and 2.
                    item(key = "new_episodes_header", span = { GridItemSpan(maxLineSpan) }) {
                        PremiumNewEpisodesHeader(isTV = isTV, count = list.size)
                    }
                    // Lazy grid keys must be unique, so each key built from an index and its
                    // episode must also differ from the header's key.
                    items(list.size, key = { index -> newEpisodeUniqueKey(index, list[index]) }, itemContent = episodeItemContent(list, controller, isTV, requester))
                } },
            )
        }
    }
}
