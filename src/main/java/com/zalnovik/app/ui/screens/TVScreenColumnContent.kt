/*
 * Draws the channel-list panel as a Compose column, top to bottom: a D-pad hint row shown only on
 * TV, a header with the total channel count and a close button, a horizontal category strip, and a
 * vertical list of the filtered channels. All state comes in as MutableState holders shared with
 * the caller, so clicks here only write to them and whoever reads those holders recomposes.
 * Tapping a category sets the selection and focus, waits briefly, then moves channel focus to the
 * first row and scrolls the list to the top. Tapping a channel finds it by URL in the full channel
 * list and hands it, with its index there, to switchToChannel along with the playback, EPG and
 * visibility state.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Bundles everything the panel reads or writes. filteredChannels is a plain list fixed at
 * construction and is never changed here, while every MutableState field is shared with the
 * caller, so a write here is seen wherever that holder is read.
 */
private class TVScreenColumnContent(
    private val isTv: Boolean,
    private val categoryListState: LazyListState,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val filteredChannels: List<Channel>,
    private val epgApiUrl: String,
    private val context: Context,
    private val allChannels: MutableState<List<Channel>>,
    private val isChannelListVisible: MutableState<Boolean>,
    private val isControlsVisible: MutableState<Boolean>,
    private val categories: MutableState<List<String>>,
    private val selectedCategory: MutableState<String>,
    private val focusedCategoryIndex: MutableState<Int>,
    private val focusedChannelIndex: MutableState<Int>,
    private val currentChannel: MutableState<Channel?>,
    private val currentChannelIndex: MutableState<Int>,
    private val allEPGPrograms: MutableState<List<EPGProgram>>,
    private val loadingEPG: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val reconnectJob: MutableState<Job?>,
    private val videoView: MutableState<VideoView?>,
    private val pendingPlayUrl: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
            // The channel LazyColumn is the last child and fills whatever height the hint, header
            // and category strip leave.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Подсказка для ТВ (D-pad навигация) – видна только на ТВ
                if (isTv) {
                    // Only the isTv branch adds this hint row, so on other devices the header sits
                    // at the top.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.8f))
                            .padding(8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(
                            "▲▼ Каналы | ◄► Категории | OK Выбрать",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 11.sp
                        )
                    }
                }
                
                // Header кнопка закрыть
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The count comes from allChannels, not filteredChannels, so it stays the full
                    // total under any category. For example, 120 channels with 15 in the chosen
                    // category still shows 120.
                    Text(
                        "Каналы (${allChannels.value.size})",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Closing only flips the two visibility flags and does not touch playback, EPG
                    // or focus state.
                    IconButton(
                        onClick = {
                            // Сначала скрываем список, потом показываем управление
                            isChannelListVisible.value = false
                            isControlsVisible.value = true
                        }
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Закрыть",
                            tint = Color.White
                        )
                    }
                }
                
                Divider(color = Color.White.copy(alpha = 0.1f))
                
                // Категории
                if (categories.value.isNotEmpty()) {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        state = categoryListState,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Items are keyed by position, so index is what gets compared with
                        // focusedCategoryIndex and stored into it on click.
                        items(categories.value.size) { index ->
                            val category = categories.value[index]
                            val isSelected = selectedCategory.value == category
                            val isFocusedCategory = focusedCategoryIndex.value == index
                            
                            Box(
                                modifier = Modifier
                                    .background(
                                        when {
                                            // Focus is checked before selection, so a category
                                            // that is both focused and selected shows green. A
                                            // selected but unfocused one gets the brighter white,
                                            // and the rest get the faint white.
                                            isFocusedCategory -> Color(0xFF00AA00) // Зеленый для фокуса
                                            isSelected -> Color.White.copy(alpha = 0.3f)
                                            else -> Color.White.copy(alpha = 0.1f)
                                        },
                                        RoundedCornerShape(12.dp)
                                    )
                                    .clickable {
                                        // A coroutine is needed because delay and
                                        // animateScrollToItem both suspend.
                                        scope.launch {
                                            // Selection and category focus change at once. The
                                            // channel focus reset below happens only after the
                                            // delay.
                                            selectedCategory.value = category
                                            focusedCategoryIndex.value = index
                                            // Сбрасываем фокус канала на первый с задержкой для плавности
                                            kotlinx.coroutines.delay(100)
                                            // After a category change the old index would point
                                            // into a different filtered list, or past its end.
                                            // Zero makes it point at the first row again.
                                            focusedChannelIndex.value = 0
                                            // This scrolls the channel list, not the category
                                            // strip, back to its first item so the focused row is
                                            // on screen.
                                            listState.animateScrollToItem(0)
                                        }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    category,
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = if (isFocusedCategory) FontWeight.Bold else FontWeight.Medium
                                )
                            }
                        }
                    }
                    Divider(color = Color.White.copy(alpha = 0.1f))
                }
                
                // Список каналов
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Positions here are in filteredChannels, so focusedChannelIndex counts rows
                    // of the filtered list, not of allChannels.
                    items(filteredChannels.size) { index ->
                        val channel = filteredChannels[index]
                        // Only the focused row gets the green background and bold name. Every
                        // other row is transparent.
                        val isFocused = focusedChannelIndex.value == index
                        
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    when {
                                        isFocused -> Color(0xFF00AA00) // Зеленый для фокуса
                                        else -> Color.Transparent
                                    },
                                    RoundedCornerShape(8.dp)
                                )
                                .clickable {
                                    // The current full list is read once at click time, so the
                                    // lookup and the list passed to switchToChannel are the same
                                    // snapshot.
                                    val allChannelsCurrent = allChannels.value
                                    // Matching is by url alone. If two channels share a url, the
                                    // first one in allChannels wins. No match gives -1.
                                    val channelIndex = allChannelsCurrent.indexOfFirst { it.url == channel.url }
                                    
                                    // A channel whose url is not in allChannels is ignored, and
                                    // the click does nothing.
                                    if (channelIndex >= 0) {
                                        // Receives the index in the full list, not the filtered
                                        // position, along with the holders it may update, such as
                                        // current channel, EPG data, error text, reconnect job,
                                        // player and visibility flags.
                                        switchToChannel(
                                            scope, epgApiUrl, channel, allChannelsCurrent, channelIndex,
                                            currentChannel, currentChannelIndex,
                                            allEPGPrograms, loadingEPG, errorMessage,
                                            reconnectJob, videoView, pendingPlayUrl,
                                            isChannelListVisible, isControlsVisible,
                                            context, focusedChannelIndex
                                        )
                                    }
                                }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Логотип
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.Gray),
                                contentAlignment = Alignment.Center
                            ) {
                                // A null or empty logo falls back to the emoji, so the 36dp grey
                                // box is never left blank by a missing URL.
                                if (channel.logo != null && channel.logo.isNotEmpty()) {
                                    // The image is scaled to fit inside the clipped 36dp box, so a
                                    // non-square logo leaves the grey background visible at its
                                    // sides.
                                    AsyncImage(
                                        model = channel.logo,
                                        contentDescription = "Логотип",
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                    )
                                } else {
                                    Text("📺", fontSize = 18.sp)
                                }
                            }
                            
                            Spacer(modifier = Modifier.width(8.dp))
                            
                            // weight(1f) gives the name all the width left after the 36dp logo and
                            // 8dp spacer. Longer names wrap to two lines and then end in an
                            // ellipsis.
                            Text(
                                channel.name,
                                color = Color.White,
                                modifier = Modifier.weight(1f),
                                fontSize = 16.sp,
                                fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
    }
}
