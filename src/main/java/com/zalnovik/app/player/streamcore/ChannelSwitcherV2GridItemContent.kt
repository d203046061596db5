/*
 * Builds one row of a channel-switcher EPG grid for a lazy list. The class holds the list data,
 * focus requesters, scroll state and callbacks, and its invoke operator is called once per item
 * index to emit a ChannelRow. For each row it looks up the channel's EPG entry and attaches the
 * initial focus only to the row whose id matches the channel at initialIndex. It also records the
 * row's focus requester in the shared requesters map under the channel id. Callbacks are wrapped
 * in remember, keyed by the channel and their inputs, so the lambdas passed down stay the same
 * across recompositions until those inputs change.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Every composed row writes its FocusRequester into the shared requesters map by channel id, and
 * the same map is handed to focusCenterScrollWriteRequester.
 */
class ChannelSwitcherV2GridItemContent(
    private val items: List<ContentStream>,
    private val epgData: Map<String, EPGData>,
    private val channels: List<ContentStream>,
    private val initialIndex: Int,
    private val initialChannelFocus: FocusRequester,
    private val requesters: MutableMap<String, FocusRequester>,
    private val timeline: Map<String, TimelineState>,
    private val onFocusDates: () -> Unit,
    private val scope: CoroutineScope,
    private val channelListState: LazyListState,
    private val timeSlots: List<Date>,
    private val density: Density,
    private val axis: ReadableEpgAxis,
    private val channelColumnWidth: Dp,
    private val horizontalScrollState: ScrollState,
    private val onProgramClick: (ContentStream, EPGProgram) -> Unit,
    private val onChannelClick: (ContentStream) -> Unit,
    private val onChannelFocused: (ContentStream) -> Unit,
    private val onEpgFocused: () -> Unit,
    private val onProgramFocused: (ContentStream, EPGProgram) -> Unit,
) {
    /**
     * Being an operator, an instance is called like a function, as content(itemScope, index);
     * index must lie within items, because items[index] throws otherwise.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val channel = items[index]
        // A missing key and a key mapped to null both give an empty program list, but only a
        // missing key marks the row as loading; a present entry with no programs shows as loaded
        // and empty.
        val epgState = epgData[channel.id]
        ChannelRow(
            channel = channel,
            epgPrograms = epgState?.programs ?: emptyList(),
            // No entry for the channel yet means its EPG is still being loaded
            isLoading = !epgData.containsKey(channel.id),
            // Only the initially selected channel takes the initial focus
            modifier = if (channel.id == channels.getOrNull(initialIndex)?.id) {
                // initialIndex indexes channels, not items, so the row is matched by id; if
                // initialIndex is out of range, getOrNull yields null.
                Modifier.focusRequester(initialChannelFocus)
            } else {
                Modifier
            },
            channelFocusRequester = remember(requesters, channel) {
                { requester: FocusRequester -> requesters[channel.id] = requester }
            },
            onFocusDates = remember(
                    channels,
                    timeline,
                    onFocusDates,
                    scope,
                    channelListState,
                    requesters,
                    channel,
                ) {
                    { request: FocusRequester?, offset: Int ->
                        focusCenterScrollWriteRequester(
                            channelId = channel.id,
                            channels = channels,
                            timelineProvider = timeline,
                            focusDates = onFocusDates,
                            scope = scope,
                            channelListState = channelListState,
                            requesters = requesters,
                            request = request,
                            offset = offset,
                        )
                    }
                },
            timeSlots = timeSlots,
            columnProvider = remember(density, axis) {
                { start: Date, end: Date ->
                    with(density) {
                        // The bounds width is a Dp, and roundToPx needs the Density receiver, so
                        // 120.dp at density 2.0 becomes 240 pixels.
                        with(axis) {
                            columnBounds(start = start, end = end)
                        }.width.roundToPx()
                    }
                }
            },
            channelColumnWidth = channelColumnWidth,
            horizontalScrollState = horizontalScrollState,
            onProgramClick = remember(onProgramClick, channel) { { program: EPGProgram -> onProgramClick(channel, program) } },
            onChannelClick = remember(onChannelClick, channel) { { onChannelClick(channel) } },
            onChannelFocused = remember(onChannelFocused, channel) { { onChannelFocused(channel) } },
            onProgramFocused = remember(onChannelFocused, channel, onEpgFocused, onProgramFocused) {
                { program: EPGProgram ->
                    onChannelFocused(channel); onEpgFocused(); onProgramFocused(channel, program)
                }
            },
        )
    }
}
