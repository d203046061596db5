/*
 * Renders a movie's people section as up to two horizontal lists, directors and creators first and
 * then cast, each under a heading with a short red underline. MobileMoviePeopleSection picks which
 * groups appear. PeopleRow places each person in a lazy row with stable keys and test tags.
 * MobileMoviePersonCard builds each card from the crew flag: a wide horizontal card for crew or a
 * narrow vertical one for cast. A card is made clickable and shows an arrow only when
 * ActorRoutes.isValidId accepts the person's id.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorRoutes
import com.zalnovik.app.data.model.mobileDisplayName
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Gold accent shared by the portrait halo, its rings and the initials.
 */
private val PeopleGold = Color(0xFFD6A84F)

@Composable
fun MobileMoviePeopleSection(
    cast: List<Actor>,
    directors: List<Actor>,
    onPerson: (Actor) -> Unit
) {
    // With both lists empty nothing is emitted, not even the padded Column, so the section takes
    // no space.
    if (cast.isEmpty() && directors.isEmpty()) return

    Column(
        modifier = Modifier.padding(vertical = 8.dp)
    ) {
        // Each heading and row appear only when their own list is non-empty, so a movie with only
        // cast shows just "В ролях".
        if (directors.isNotEmpty()) {
            PeopleHeading("Режиссёры и создатели")
            PeopleRow(directors, crew = true, onPerson = onPerson)
        }

        if (cast.isNotEmpty()) {
            PeopleHeading("В ролях")
            PeopleRow(cast, crew = false, onPerson = onPerson)
        }
    }
}

@Composable
private fun PeopleHeading(title: String) {
    // Title followed by a 36×2 dp red bar that acts as an underline.
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(2.dp)
                .background(NetflixRed)
        )
    }
}

@Composable
private fun PeopleRow(
    list: List<Actor>,
    crew: Boolean,
    onPerson: (Actor) -> Unit
) {
    // The crew flag selects the row's test tag ("movie-crew" or "movie-cast") and the gap between
    // cards, 10 dp for crew and 8 dp for cast.
    LazyRow(
        modifier = Modifier.testTag(if (crew) "movie-crew" else "movie-cast"),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (crew) 10.dp else 8.dp)
    ) {
        itemsIndexed(
            list,
            key = { index, person -> "$index:${person.id}" }
        ) { index, actor ->
            val itemTag = (if (crew) "crew" else "cast") + "-" + index
            MobileMoviePersonCard(
                person = actor,
                crew = crew,
                modifier = Modifier.testTag(itemTag)
            ) {
                onPerson(actor)
            }
        }
    }
}

@Composable
fun MobileMoviePersonCard(
    person: Actor,
    crew: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val name = person.mobileDisplayName

    // Crew uses teamRole, falling back to "Режиссёр" when it is null or blank. Cast joins the
    // non-null, non-blank roles with ", ", e.g. ["Neo", null, " "] gives "Neo", and falls back to
    // "Актёр" when nothing is left.
    val secondary = if (crew) {
        person.teamRole
            ?.takeIf { it.isNotBlank() }
            ?: "Режиссёр"
    } else {
        person.roles
            .orEmpty()
            .filterNotNull()
            .filter { it.isNotBlank() }
            .joinToString()
            .ifBlank { "Актёр" }
    }

    // A null id is turned into an empty string before validation, and the result decides both the
    // click handler and whether an arrow is shown.
    val personId = person.id.orEmpty()
    val clickable = ActorRoutes.isValidId(personId)

    val shape = RoundedCornerShape(16.dp)

    // Modifier order matters here: shadow comes before clip so it is not cut off, clip comes
    // before background and border so they follow the rounded corners, and padding comes last so
    // the click area and background cover the padding too.
    val cardModifier = modifier
        .width(
            if (crew)
                264.dp
            else
                100.dp
        )
        .let {
            // Only cast cards get a 150 dp minimum height; crew cards get a minimum height later
            // from the Row.
            if (!crew) {
                it.heightIn(min = 150.dp)
            } else {
                it
            }
        }
        .shadow(
            elevation = 6.dp,
            shape = shape,
            ambientColor = Color.Black,
            spotColor = Color(0xFF6B1024)
        )
        .clip(shape)
        .background(
            Brush.linearGradient(
                listOf(
                    Color(0xFF18090E),
                    Color(0xFF080608),
                    Color(0xFF380C1B)
                )
            )
        )
        .drawWithCache {
            // Soft glow rising from the bottom edge of the card
            val light = Brush.radialGradient(
                colors = listOf(
                    Color(0xFFB31D3A).copy(alpha = 0.28f),
                    Color.Transparent
                ),
                center = Offset(
                    x = size.width * 0.50f,
                    y = size.height * 1.05f
                ),
                radius = size.width * 0.90f
            )

            // The brush is built once per size inside drawWithCache and drawn behind the content.
            // Its center lies at 105% of the height, just below the card, with a radius of 90% of
            // the width, e.g. 90 dp on a 100 dp cast card.
            onDrawBehind {
                drawRect(light)
            }
        }
        .border(
            width = 1.dp,
            brush = Brush.linearGradient(
                listOf(
                    Color(0xFFA34248).copy(alpha = 0.65f),
                    Color(0xFF481520),
                    Color(0xFF902337).copy(alpha = 0.70f)
                )
            ),
            shape = shape
        )
        .then(
            if (clickable) {
                // Without a valid id the card adds no click handling at all, so taps do nothing
                // and there is no ripple.
                Modifier.clickable(onClick = onClick)
            } else {
                Modifier
            }
        )
        .padding(
            horizontal = if (crew) 12.dp else 6.dp,
            vertical = if (crew) 8.dp else 6.dp
        )

    // Crew layout: a 64 dp portrait, text that takes the remaining width through weight(1f), and a
    // trailing arrow only when the card is clickable.
    if (crew) {
        Row(
            modifier = cardModifier.heightIn(min = 80.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PeoplePortrait(
                name = name,
                photo = person.photo,
                size = 64
            )

            Column(
                modifier = Modifier.weight(1f)
            ) {
                PeopleText(
                    name = name,
                    secondary = secondary,
                    centered = false
                )
            }

            if (clickable) {
                PeopleArrow()
            }
        }
    } else {
        // Cast layout: a centered 58 dp portrait above the name and role, with the arrow overlaid
        // in the Box corner.
        Box(
            modifier = cardModifier,
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                PeoplePortrait(
                    name = name,
                    photo = person.photo,
                    size = 58
                )

                Spacer(modifier = Modifier.height(4.dp))

                CastText(
                    name = name,
                    secondary = secondary
                )

                if (clickable) {
                    // Reserves space at the bottom so the corner arrow does not overlap the role
                    // text.
                    Spacer(modifier = Modifier.height(12.dp))
                }
            }

            if (clickable) {
                // Aligned to the bottom-end of the Box, inside the card padding, and tagged
                // "person-arrow" for tests.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .testTag("person-arrow"),
                    tint = NetflixRed
                )
            }
        }
    }
}

/**
 * Emits its two texts and spacer straight into the caller's Column. Each text is centered, capped
 * at two lines with an ellipsis and tagged for tests. includeFontPadding = false drops Android's
 * extra font padding so the small line heights stay tight.
 */
@Composable
private fun CastText(
    name: String,
    secondary: String
) {
    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cast-name"),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 14.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = TextStyle(
            platformStyle = PlatformTextStyle(
                includeFontPadding = false
            )
        )
    )

    Spacer(modifier = Modifier.height(4.dp))

    Text(
        text = secondary,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("cast-role"),
        color = Color(0xFFADA7AA),
        fontSize = 10.sp,
        textAlign = TextAlign.Center,
        lineHeight = 12.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = TextStyle(
            platformStyle = PlatformTextStyle(
                includeFontPadding = false
            )
        )
    )
}

/**
 * The fixed heights equal two lines each (2 × 17 sp ≈ 34 dp for the name, 2 × 15 sp ≈ 30 dp for
 * the role), so crew cards keep the same text block height whether a name wraps or not.
 */
@Composable
private fun PeopleText(
    name: String,
    secondary: String,
    centered: Boolean
) {
    val textAlign = if (centered) {
        TextAlign.Center
    } else {
        TextAlign.Start
    }

    Text(
        text = name,
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        textAlign = textAlign,
        lineHeight = 17.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )

    // The gap is 6 dp when centered and 4 dp otherwise.
    Spacer(
        modifier = Modifier.height(
            if (centered) 6.dp else 4.dp
        )
    )

    Text(
        text = secondary,
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp),
        color = Color(0xFFADA7AA),
        fontSize = 11.sp,
        textAlign = textAlign,
        lineHeight = 15.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

@Composable
private fun PeopleArrow() {
    // A null contentDescription makes the arrow decorative for accessibility, because the whole
    // card already carries the click.
    Icon(
        Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = NetflixRed
    )
}

@Composable
private fun PeoplePortrait(
    name: String,
    photo: String?,
    size: Int
) {
    // The outer box is 8 dp larger than the portrait, leaving a 4 dp radial gold-to-red halo on
    // each side, e.g. 72 dp around a 64 dp crew portrait.
    Box(
        modifier = Modifier
            .size((size + 8).dp)
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(
                        PeopleGold.copy(alpha = 0.28f),
                        NetflixRed.copy(alpha = 0.12f),
                        Color.Transparent
                    )
                ),
                shape = CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(size.dp)
                .clip(CircleShape)
                .background(Color(0xFF260B10))
                .border(1.dp, PeopleGold.copy(alpha = 0.55f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Up to two initials, drawn beneath the photo
            val initials = name
                .trim()
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
                .take(2)
                .map { it.first().uppercaseChar() }
                .joinToString("")
                .ifBlank { "A" }

            // The initials are taken from up to the first two whitespace-separated words, e.g. "
            // anna  maria smith" becomes "AM". A blank name gives "A".
            Text(
                text = initials,
                color = PeopleGold,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )

            // Composed after the initials inside the same clipped circle and filling it, so the
            // photo is drawn over them.
            ActorPhoto(
                path = photo,
                name = name,
                modifier = Modifier.matchParentSize()
            )

            // Drawn last so the brighter gold ring sits on top of the photo's edge.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(1.dp, PeopleGold.copy(alpha = 0.75f), CircleShape)
            )
        }
    }
}
