/*
 * Draws one row of an actor's filmography: a fixed 64×96 dp poster slot, a text column with title,
 * year and roles, and a trailing arrow. The poster slot always draws a placeholder movie icon
 * first, and Coil loads a non-blank poster over it, cropped to fill the slot. The composable takes
 * no click handler or modifier, so any click handling and outer sizing have to come from whatever
 * wraps it.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.ui.theme.NetflixRed

@Composable
internal fun ActorFilmCardContent(
    film: ActorFilm,
) {
                // A faint tint of the accent colour fades into ActorSurface behind the whole row,
                // and the 12 dp padding sits inside that background.
                Row(
                    modifier = Modifier
                        .background(
                            Brush.linearGradient(
                                listOf(
                                    NetflixRed.copy(alpha = 0.08f),
                                    ActorSurface,
                                ),
                            ),
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The clip comes before the background and the content, so both the gradient
                    // and a loaded poster get the 10 dp rounded corners.
                    Box(
                        Modifier
                            .size(width = 64.dp, height = 96.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(0xFF160203),
                                        SearchBrandBlack,
                                    ),
                                ),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This icon is decorative (null description) and is drawn first, so a
                        // loaded poster covers it while a missing or failed image leaves it
                        // showing.
                        Icon(
                            Icons.Filled.Movie,
                            null,
                            Modifier.size(28.dp),
                            tint = ActorMuted,
                        )
                        // A null or blank poster skips the image request entirely, so the row
                        // never asks Coil to load an empty address.
                        film.poster?.takeIf { it.isNotBlank() }?.let { poster ->
                            val context = LocalContext.current
                            // 192×288 pixels is three times the 64×96 dp slot and keeps its 2:3
                            // ratio, so the decoded bitmap stays small; crossfade is off, so the
                            // image appears without an animation.
                            val request = ImageRequest.Builder(context)
                                .data(film.poster)
                                .size(192, 288)
                                .crossfade(false)
                                .build()
                            AsyncImage(
                                model = request,
                                contentDescription = "Постер: ${film.name}",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    // weight(1f) gives this column all the width left after the poster, the 14 dp
                    // gaps and the arrow, so a long title wraps instead of pushing the arrow off
                    // the row.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(5.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Null parts are dropped before joining: name "Solaris" with year 1972
                        // gives "Solaris · 1972", and a null year gives just "Solaris".
                        Text(
                            text = listOfNotNull(film.name, film.year?.toString())
                                .joinToString(" · "),
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 22.sp,
                        )
                        // A null list, null entries and blank strings are all removed, and if
                        // nothing remains no second line is drawn; otherwise the roles are joined
                        // with ", ", so ["Host", null, " "] shows as "Host".
                        film.roles
                            .orEmpty()
                            .filterNotNull()
                            .filter { it.isNotBlank() }
                            .takeIf { it.isNotEmpty() }
                            ?.let { roles ->
                                Text(
                                    text = roles.joinToString(),
                                    color = ActorMuted,
                                    fontSize = 13.sp,
                                    lineHeight = 19.sp,
                                )
                            }
                    }
                    // This arrow is decorative only and has no click handling of its own.
                    Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight,
                        null,
                        Modifier.size(20.dp),
                        tint = NetflixRed,
                    )
                }
}
