package com.zalnovik.app.ui.screens

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults

/**
 * Panel color is reused for the focused field background and as the search button's focused text
 * color, so the button inverts to gold on dark text when focused.
 */
private val PremiumFocus = Color(0xFFFFD54F)

@Composable
private fun SearchHeaderBlock(
    compact: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onVoiceClick: () -> Unit,
    voiceAvailable: Boolean,
    searchFieldFocusRequester: FocusRequester,
    micFocusRequester: FocusRequester,
    firstContentFocusRequester: FocusRequester,
    hasContent: Boolean,
    horizontalPadding: Dp,
    sectionFocusArea: Boolean,
    onOpenKeyboard: () -> Unit,
    onRequestMoveFocusToContent: () -> Unit
) {
    // Drives the outer Box border; the text field's own outline is transparent, so this flag is
    // the only focus cue on the field.
    var searchFieldFocused by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = horizontalPadding,
                top = if (compact) 22.dp else 14.dp,
                end = horizontalPadding,
                bottom = if (compact) 12.dp else 8.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchSectionDivider(compact)
        Spacer(modifier = Modifier.height(if (compact) 8.dp else 6.dp))
        SearchSectionGlow(compact)
        // Together with the next spacer this gives 24.dp compact or 16.dp otherwise between the
        // glow and the search row.
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 8.dp))
        Spacer(modifier = Modifier.height(if (compact) 12.dp else 8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The border is drawn on this Box, not on the field, so its width and color can follow
            // searchFieldFocused; the corner radius must match fieldShape or the clip and border
            // will not line up.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(if (compact) 64.dp else 58.dp)
                    .clip(RoundedCornerShape(if (compact) 20.dp else 17.dp))
                    .border(
                        width = if (searchFieldFocused) 2.dp else 1.dp,
                        color = if (searchFieldFocused) PremiumFocus else Color.White.copy(alpha = 0.14f),
                        shape = RoundedCornerShape(if (compact) 20.dp else 17.dp)
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // Same radius as the Box clip and border above: 20.dp compact, 17.dp otherwise.
                val fieldShape = RoundedCornerShape(if (compact) 20.dp else 17.dp)
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(searchFieldFocusRequester)
                        .onFocusChanged { searchFieldFocused = it.isFocused || it.hasFocus }
                        // D-pad: right moves to the mic, down to the results, center/enter opens the keyboard
                        .onPreviewKeyEvent { keyEvent ->
                            if (keyEvent.nativeKeyEvent.action != AndroidKeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                            // Returning true consumes the key even when nothing moves, so Down
                            // with no content keeps focus on the field instead of letting default
                            // traversal pick a target.
                            when (keyEvent.nativeKeyEvent.keyCode) {
                                // Right is always consumed, so the caret cannot be moved right by
                                // D-pad inside the field; focus jumps to the mic instead.
                                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                                    micFocusRequester.safeSearchFocus("field_to_mic")
                                    true
                                }
                                // Down is consumed whether or not there is content, keeping focus
                                // from leaving the header toward an empty area.
                                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                                    if (hasContent) onRequestMoveFocusToContent()
                                    true
                                }
                                // Center and both Enter codes are intercepted in preview, before
                                // the field handles them, so they open the keyboard rather than
                                // reaching the text field.
                                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                                AndroidKeyEvent.KEYCODE_ENTER,
                                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                                    onOpenKeyboard()
                                    true
                                }
                                else -> false
                            }
                        },
                    readOnly = false,
                    placeholder = { Text("Введите название фильма...", color = Color.White.copy(alpha = 0.42f), fontSize = if (compact) 16.sp else 14.sp) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Поиск",
                            modifier = Modifier.size(if (compact) 24.dp else 20.dp),
                            tint = SearchBrandGold
                        )
                    },
                    trailingIcon = {
                        Button(
                            onClick = onSearch,
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .height(if (compact) 52.dp else 42.dp),
                            enabled = query.isNotBlank(),
                            shape = ButtonDefaults.shape(shape = RoundedCornerShape(if (compact) 20.dp else 17.dp)),
                            colors = ButtonDefaults.colors(
                                containerColor = SearchBrandPanel,
                                contentColor = SearchBrandGold,
                                focusedContainerColor = SearchBrandGold,
                                focusedContentColor = SearchBrandPanel,
                                disabledContainerColor = Color.White.copy(alpha = 0.04f),
                                disabledContentColor = Color.White.copy(alpha = 0.38f)
                            ),
                            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
                        ) {
                            // The button is enabled only when the query has non-whitespace text; a
                            // blank or spaces-only query leaves it disabled and onSearch cannot
                            // fire from it.
                            Text(text = "Найти", fontWeight = FontWeight.Bold, fontSize = if (compact) 17.sp else 15.sp)
                        }
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = if (compact) 17.sp else 15.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    shape = fieldShape,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedContainerColor = SearchBrandPanel.copy(alpha = 0.96f),
                        unfocusedContainerColor = Color.Black.copy(alpha = 0.48f),
                        cursorColor = PremiumFocus,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
            }
            Spacer(modifier = Modifier.width(if (compact) 12.dp else 9.dp))
            // Gets both requesters so it can return focus to the search field, mirroring the
            // field's Right-to-mic move.
            VoiceSearchButton(
                compact,
                voiceAvailable,
                micFocusRequester,
                searchFieldFocusRequester,
                onVoiceClick
            )
        }
    }
}
