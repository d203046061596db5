package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The BoxScope is passed in so the strip and the title can align against the poster's own Box
 * rather than a new one.
 */
@Composable
private fun SearchHomePosterBottomInfo(
    boxScope: BoxScope,
    title: String,
    tvDevice: Boolean,
) = with(boxScope) {
    // Painted before the Text so the dark gradient sits under the title; the strip is sized a
    // little taller than two lines of title text so both lines stay readable on the fade.
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(
                if (tvDevice) {
                    66.dp
                } else if (LocalConfiguration.current.screenWidthDp >= 600) {
                    58.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    46.dp
                } else {
                    54.dp
                }
            )
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.78f),
                        Color.Black.copy(alpha = 0.96f)
                    )
                )
            )
    )

    // Capped at two lines with an ellipsis, so a long title never grows past the gradient strip
    // above it.
    Text(
        text = title,
        modifier = Modifier
            .align(Alignment.BottomStart)
            .fillMaxWidth()
            .padding(
                start = if (tvDevice) {
                    9.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    7.dp
                },
                end = if (tvDevice) {
                    9.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    7.dp
                },
                bottom = if (tvDevice) {
                    10.dp
                } else if (LocalConfiguration.current.screenWidthDp < 390) {
                    6.dp
                } else {
                    8.dp
                }
            ),
        color = Color.White,
        fontSize = if (tvDevice) {
            12.sp
        } else if (LocalConfiguration.current.screenWidthDp < 390) {
            9.sp
        } else {
            10.sp
        },
        fontWeight = FontWeight.Black,
        lineHeight = if (tvDevice) {
            15.sp
        } else if (LocalConfiguration.current.screenWidthDp < 390) {
            11.sp
        } else {
            12.sp
        },
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

@Composable
private fun SearchResultCountBlock(
    tvDevice: Boolean,
    resultsCount: Int,
    query: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (tvDevice) 6.dp else 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SearchSectionDivider(tvDevice)
        Spacer(modifier = Modifier.height(if (tvDevice) 8.dp else 6.dp))
        SearchSectionGlow(tvDevice)
        Spacer(modifier = Modifier.height(if (tvDevice) 12.dp else 8.dp))
        // The count and the query go into the subtitle as they are, so an empty query shows as
        // empty guillemets.
        SearchSectionTitleBlock(
            "РЕЗУЛЬТАТЫ",
            "Найдено: $resultsCount • «$query»",
            tvDevice,
            false
        )
    }
}
