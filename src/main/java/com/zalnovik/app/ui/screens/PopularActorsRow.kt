/*
 * Shows a titled, horizontally scrolling strip of actor cards and reports which card the user
 * picks. Card width is worked out once from the current screen width, so a fixed number of cards
 * fit across the screen. Each card stacks a photo, a dark bottom gradient, the actor's name and a
 * thin red bar. Each card keeps its own focus flag, which switches a red border on and off. A
 * click passes that card's actor to the caller.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.mobileDisplayName

/**
 * isTv picks both the number of cards per screen and larger font sizes, and onActorClick receives
 * the Actor whose card was clicked.
 */
@Composable
fun PopularActorsRow(
    actors: List<Actor>,
    isTv: Boolean,
    onActorClick: (Actor) -> Unit,
) {
    // The 48 subtracted below matches the row's 24 dp padding on each side. A 1280 dp wide TV
    // gives (1280 - 48) / 7 = 176 dp per card, and a 400 dp phone gives 352 / 2.6 ≈ 135.4 dp.
    val c = LocalConfiguration.current
    // Card width: about 7 cards per screen on TV, 2.6 on phones
    val cellW: Dp =
        ((c.screenWidthDp - 48).toFloat() / if (isTv) 7f else 2.6f).dp

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            "Популярные актёры",
            modifier = Modifier.padding(horizontal = 24.dp),
            color = Color.White,
            fontSize = if (isTv) 22.sp else 20.sp,
            fontWeight = FontWeight.Bold,
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are keyed by actor id, so the remembered focus flag stays with the same actor
            // when the list changes. Ids must be unique, because LazyRow rejects duplicate keys.
            items(actors.size, key = { actors[it].id }) { index ->
                val actor = actors[index]
                // Each card's focus flag starts false and is set only by the focus callback below.
                var focused by remember { mutableStateOf(false) }
                val shape = RoundedCornerShape(12.dp)
                // Height follows from width through the 0.75 ratio, so a 176 dp card is about 235
                // dp tall. onFocusChanged comes before clickable so it sees the focus of the
                // clickable target. When the card is unfocused, the border is zero width and
                // transparent.
                Box(
                    modifier = Modifier
                        .width(cellW)
                        .aspectRatio(0.75f)
                        .clip(shape)
                        .onFocusChanged { focused = it.isFocused }
                        .border(
                            if (focused) 2.dp else 0.dp,
                            if (focused) Color(0xFFE53935) else androidx.compose.ui.graphics.Color.Transparent,
                            shape,
                        )
                        .clickable { onActorClick(actor) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The photo is drawn first, so the following children are painted on top of
                    // it.
                    ActorPhoto(
                        path = actor.photo,
                        name = actor.mobileDisplayName,
                        modifier = Modifier.fillMaxSize(),
                        large = true,
                    )
                    // This gradient covers the bottom 55% of the card and darkens from transparent
                    // to 92% black, so the white name stays readable on any photo.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.55f)
                            .align(Alignment.BottomCenter)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.92f)),
                                ),
                            ),
                    )
                    // Long names are cut to two lines with an ellipsis. The 12 dp bottom padding
                    // keeps the text clear of the 3 dp bar.
                    Text(
                        actor.mobileDisplayName,
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 12.dp),
                        color = Color.White,
                        fontSize = if (isTv) 16.sp else 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This strip is drawn last, so it always sits on top at the card's bottom
                    // edge. It uses the same red as the focus border.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color(0xFFE53935)),
                    )
                }
            }
        }
    }
}
