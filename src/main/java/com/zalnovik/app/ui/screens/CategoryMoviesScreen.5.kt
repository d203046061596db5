/*
 * Draws the chrome of a category screen: a translucent top app bar and a layered gradient
 * backdrop. The bar sizes its logo, title and subtitle from one isLarge flag and passes back and
 * filter taps to the caller through callbacks. The backdrop is a stack of full and partial boxes
 * meant to sit behind content. The two functions share no state.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Secondary text tint, white at 62 percent alpha, used for the fixed subtitle.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
/**
 * Middle stop of the base background gradient.
 */
private val PremiumBlack = Color(0xFF050506)

/**
 * One flag picks every size. With isLarge true the logo is 42 by 13 dp with 29 sp text and the
 * title is 25 sp; with false these are 34 by 10 dp, 23 sp and 19 sp.
 */
@Composable
private fun PremiumCategoryTopBar(
    title: String,
    isLarge: Boolean,
    onBack: () -> Unit,
    onFilter: () -> Unit
) {
    // The container is black at 94 percent alpha, so the backdrop shows faintly through the bar.
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumAllaLogo(
                    width = if (isLarge) 42.dp else 34.dp,
                    height = if (isLarge) 13.dp else 10.dp,
                    textSize = if (isLarge) 29.sp else 23.sp
                )
                Spacer(Modifier.width(10.dp))
                // Title and subtitle each keep to one line and end in an ellipsis, so a long
                // category name is cut off rather than wrapped.
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        title,
                        color = Color.White,
                        fontSize = if (isLarge) 25.sp else 19.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "Каталог фильмов и сериалов",
                        color = PremiumMuted,
                        fontSize = if (isLarge) 12.sp else 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            PremiumTopIconButton(Icons.Default.ArrowBack, "Назад", isLarge, onBack)
        },
        actions = {
            PremiumTopIconButton(Icons.Default.FilterList, "Фильтры", isLarge, onFilter)
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = 0.94f),
            titleContentColor = Color.White
        )
    )
}

/**
 * Emits four sibling boxes with no parent of its own. They overlap as layers only when called
 * inside a stacking container such as Box, where each later box paints over the earlier ones.
 */
@Composable
private fun PremiumCategoryBackground() {
    // The base layer fills the whole area with a dark top-to-bottom gradient.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF110304), PremiumBlack, Color.Black)))
    )
    // A red wash over the top 320 dp, fading from 18 percent alpha to transparent.
    Box(
        Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(Brush.verticalGradient(listOf(NetflixRed.copy(alpha = 0.18f), Color.Transparent)))
    )
    // A faint red glow with a radius of 1100 px, centered on the area by default.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.radialGradient(listOf(NetflixRed.copy(alpha = 0.09f), Color.Transparent), radius = 1100f))
    )
    // A left-edge shade 320 dp wide and full height, fading across its width from 55 percent black
    // to 14 percent, then to transparent.
    Box(
        Modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.14f), Color.Transparent)
                )
            )
    )
}
