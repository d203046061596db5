/*
 * Draws the badges that sit across the top of a movie poster. PosterRatingBadges picks one rating
 * through posterRating and lays a Row across the top of the enclosing Box. The rating badge goes
 * on the left, and an HD label goes on the right only when showHd is set and no rating qualifies.
 * PosterRatingBadge renders a single yellow star-and-number chip whose sizes come from isCompact
 * and isLarge.
 */
package com.zalnovik.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.model.Movie
import java.util.Locale

// First finite rating in (0, 10], checked in IMDb, TMDb, Kinopoisk order.
private fun posterRating(movie: Movie): Double? {
    // Nulls are dropped first, then NaN, zero, negative values and values above 10 are skipped.
    // With IMDb null, TMDb 0.0 and Kinopoisk 7.4, the result is 7.4, and it is null when no value
    // passes.
    return sequenceOf(movie.ratingImdb, movie.ratingTmdb, movie.ratingKp)
        .filterNotNull()
        .firstOrNull { it.isFinite() && it > 0.0 && it <= 10.0 }
}

@Composable
fun BoxScope.PosterRatingBadges(
    movie: Movie,
    isLarge: Boolean,
    isCompact: Boolean = false,
    showHd: Boolean = false
) {
    val rating = posterRating(movie)
    val radius = 4.dp

    Row(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .fillMaxWidth()
            .padding(if (isLarge) 8.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        if (rating != null) {
            PosterRatingBadge(rating = rating, isLarge = isLarge, isCompact = isCompact)
        }
        // The weighted spacer takes all free width, which pushes the HD label to the right edge
        // while the rating badge stays at the left.
        Spacer(Modifier.weight(1f))
        // Requiring rating == null means the rating badge and the HD label never appear together.
        if (showHd && rating == null) {
            Text(
                text = "HD",
                modifier = Modifier
                    .background(Color.Black.copy(alpha = 0.80f), RoundedCornerShape(radius))
                    .padding(horizontal = 6.dp, vertical = radius),
                color = Color.White,
                fontSize = if (isLarge) 11.sp else 10.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun PosterRatingBadge(
    rating: Double,
    isLarge: Boolean,
    isCompact: Boolean = false,
    modifier: Modifier = Modifier
) {
    val radius = 4.dp
    // isCompact wins over isLarge: compact and large gives 14sp, compact alone 12sp, large alone
    // 20sp, and neither 18sp. The icon size below matches the text in compact mode and is 2dp
    // smaller otherwise.
    val fontSize = if (isCompact && isLarge) 14.sp
        else if (isCompact) 12.sp
        else if (isLarge) 20.sp
        else 18.sp
    val iconSize = if (isCompact && isLarge) 14.dp
        else if (isCompact) 12.dp
        else if (isLarge) 18.dp
        else 16.dp

    Row(
        modifier = modifier
            .background(Color(0xFFF5C518), RoundedCornerShape(radius))
            .padding(horizontal = if (isCompact) 6.dp else 7.dp, vertical = radius),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.StarBorder,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color.White
        )
        // Locale.US keeps a dot as the decimal separator, which removeSuffix relies on, so 7.0
        // prints as "7" and 8.46 as "8.5".
        Text(
            text = String.format(Locale.US, "%.1f", rating).removeSuffix(".0"),
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            lineHeight = fontSize,
            softWrap = false,
            maxLines = 1
        )
    }
}
