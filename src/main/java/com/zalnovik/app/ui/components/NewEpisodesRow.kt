/*
 * Renders a horizontal row of new-episode cards under a header with a "Все" button, and fills in
 * release years and TMDB ratings for those cards in the background. NewEpisodesRow filters and
 * deduplicates the episodes, then starts a LaunchedEffect that loads missing years and ratings
 * into snapshot maps kept across recompositions. Each card reads its cached values by trimmed
 * movie token. On TV, focus moves are wired by hand through requestNewEpisodeFocusSafely: the
 * header button sends Down or Right to the cards, and cards send Up to the header and Down to an
 * optional requester below. NewEpisodeCardMain draws the poster and layers EpisodeTopBadges and
 * EpisodeBottomInfo inside its Box scope.
 */
package com.zalnovik.app.ui.components

import android.util.Log
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.ui.theme.NetflixRed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Translucent white for the header's subtitle text.
 */
private val PremiumMuted = Color.White.copy(alpha = 0.62f)

/**
 * Gold used for the title underline, the badge borders and the badge text.
 */
private val PremiumGold = Color(0xFFD6A84F)

/**
 * Highlight colour for focused elements: borders, shadows and the focused card's bar.
 */
private val PremiumFocus = Color(0xFFFFD54F)

/**
 * Focus colour at 20% alpha, used as the "Все" button's background while it is focused.
 */
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.20f)

/**
 * Returns whether focus moved, so key handlers can return the result directly: true consumes the
 * key, false leaves it to the default focus search. An IllegalStateException is logged separately,
 * because requestFocus throws it when the requester is not attached to a composed node. Any other
 * Exception is also logged and yields false.
 */
private fun requestNewEpisodeFocusSafely(
    focusRequester: FocusRequester,
    tag: String,
): Boolean {
    return try {
        focusRequester.requestFocus()
        true
    } catch (error: IllegalStateException) {
        Log.w("NewEpisodesRow", "FocusRequester ещё не готов: $tag", error)
        false
    } catch (error: Exception) {
        Log.w("NewEpisodesRow", "Не удалось перевести фокус: $tag", error)
        false
    }
}

/** Each token's TMDB rating from its film's detail, in token order; null where there is none. */
private suspend fun loadNewEpisodeTmdbRatings(
    tokens: List<String>,
    repository: MovieRepository,
): List<Pair<String, Double?>> = coroutineScope {
    // Each token is fetched in its own async child, so the lookups run concurrently, and awaitAll
    // returns the pairs in token order. runCatching turns a failed lookup into null, and takeIf
    // drops values of 0.0 or below, so 7.4 stays and 0.0 becomes null. coroutineScope returns only
    // after every child has finished.
    tokens.map { token ->
        async { token to runCatching { repository.getMovieDetail(token) }.getOrNull()?.ratingTmdb?.takeIf { it > 0.0 } }
    }.awaitAll()
}

/**
 * Draws the row title on one ellipsized line with a short gradient underline. On TV the label
 * moves 2 dp to the right and the underline is 132×3 dp instead of 92×2 dp.
 */
@Composable
private fun NewEpisodeTitleLabel(
    title: String,
    isTv: Boolean,
    fontSize: TextUnit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isTv) 2.dp else 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.55.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        Spacer(Modifier.height(if (isTv) 7.dp else 5.dp))

        // The underline fades from red through translucent gold to transparent, left to right, and
        // is clipped to a pill shape.
        Box(
            modifier = Modifier
                .width(if (isTv) 132.dp else 92.dp)
                .height(if (isTv) 3.dp else 2.dp)
                .clip(RoundedCornerShape(100.dp))
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            NetflixRed,
                            PremiumGold.copy(alpha = 0.55f),
                            NetflixRed.copy(alpha = 0.12f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
    }
}

/**
 * seeAllRequester lets the caller move focus onto "Все" from outside; when it is null, a
 * remembered fallback requester is used instead. belowRequester receives Down presses from the
 * cards; when it is null, the cards leave Down to the default focus handling.
 */
@Composable
fun NewEpisodesRow(
    title: String,
    episodes: List<NewEpisode>,
    onEpisodeClick: (NewEpisode) -> Unit,
    onSeeAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    isTv: Boolean = true,
    isLarge: Boolean = false,
    seeAllRequester: FocusRequester? = null,
    belowRequester: FocusRequester? = null,
) {
    val cfg = LocalConfiguration.current

    // A screen width of 960 dp splits TV layouts into wide and narrow; off TV, both flags are
    // false and the else branches below apply.
    val wideTv = isTv && cfg.screenWidthDp >= 960
    val narrowTv = isTv && cfg.screenWidthDp < 960

    val fallbackSeeAllRequester = remember { FocusRequester() }
    val firstEpisodeRequester = remember { FocusRequester() }

    val effectiveSeeAllRequester = seeAllRequester ?: fallbackSeeAllRequester

    // Recomputed only when episodes changes. Blank tokens are dropped, and entries with the same
    // trimmed token, season and episode collapse to the first one, so "abc " S2E5 and "abc" S2E5
    // yield a single card.
    val safeEpisodes = remember(episodes) {
        episodes
            .filter { it.movieToken.trim().isNotBlank() }
            .distinctBy { "${it.movieToken.trim()}_${it.lastSeason}_${it.lastEpisode}" }
    }

    // One repository is created on first composition and reused across recompositions.
    val repository = remember { MovieRepository() }

    // These maps are snapshot state, so writes from the effect recompose the cards. They are keyed
    // by trimmed token and outlive changes to the list while the row stays composed, which makes
    // them act as a cache.
    val yearMap = remember { mutableStateMapOf<String, Int>() }
    val ratingMap = remember { mutableStateMapOf<String, Double>() }
    // Holds true only for tokens whose rating has been found.
    val ratingLoadedMap = remember { mutableStateMapOf<String, Boolean>() }

    // This list is rebuilt on every recomposition, but LaunchedEffect compares keys with equals,
    // so the effect restarts only when the token content changes.
    val tokenKey = safeEpisodes.map { it.movieToken.trim() }

    // Years and ratings are loaded only for tokens that are not cached yet.
    LaunchedEffect(tokenKey) {
        // Only tokens without a cached year are requested, and each token is requested once even
        // if several episodes share it.
        val needYears = tokenKey
            .filter { it.isNotBlank() && !yearMap.containsKey(it) }
            .distinct()

        if (needYears.isNotEmpty()) {
            // The lookups run on the IO dispatcher, and the maps are written after withContext
            // returns. If tokenKey changes mid-load, the effect is cancelled and nothing from that
            // batch is stored.
            val loadedYears = withContext(Dispatchers.IO) {
                loadYears(
                    missingTokens = needYears,
                    movieRepository = repository,
                )
            }

            // Null years are not stored, so those tokens remain missing and are requested again on
            // the next run.
            loadedYears.forEach { (token, year) ->
                if (year != null) {
                    yearMap[token] = year
                }
            }
        }

        // A token qualifies when it is neither marked as loaded nor holds a cached rating.
        val needRatings = tokenKey
            .filter {
                it.isNotBlank() &&
                    ratingLoadedMap[it] != true &&
                    ratingMap[it] == null
            }
            .distinct()

        if (needRatings.isNotEmpty()) {
            val loadedRatings = withContext(Dispatchers.IO) {
                loadNewEpisodeTmdbRatings(needRatings, repository)
            }

            // A found rating is cached and marked. A missing rating clears the mark, so that token
            // is queried again the next time the effect runs.
            loadedRatings.forEach { (token, vote) ->
                if (vote != null) {
                    ratingMap[token] = vote
                    ratingLoadedMap[token] = true
                } else {
                    ratingLoadedMap.remove(token)
                }
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = if (isTv) 12.dp else 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the title column takes the remaining width through weight, which keeps "Все"
        // at the right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = when {
                        wideTv -> 28.dp
                        narrowTv -> 24.dp
                        isTv -> 24.dp
                        else -> 12.dp
                    },
                    vertical = 8.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                NewEpisodeTitleLabel(
                    title = title,
                    isTv = isTv,
                    fontSize = when {
                        wideTv -> 22.sp
                        narrowTv -> 20.sp
                        isTv -> 19.sp
                        else -> 17.sp
                    },
                )

                Spacer(Modifier.height(3.dp))

                Text(
                    text = "Свежие эпизоды сериалов",
                    color = PremiumMuted,
                    fontSize = if (isTv) 12.sp else 10.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            // Down or Right on this button targets firstEpisodeRequester, which the cards below
            // carry.
            PremiumSeeAllHeaderButton(
                isTv = isTv,
                requester = effectiveSeeAllRequester,
                downFocusRequester = firstEpisodeRequester,
                onClick = onSeeAllClick,
            )
        }

        // The start padding matches the header's horizontal padding, so the first card lines up
        // with the title. The end padding adds 28 dp more, for example 28 + 28 = 56 dp on a wide
        // TV, leaving space after the last card.
        LazyRow(
            contentPadding = PaddingValues(
                start = when {
                    wideTv -> 28.dp
                    narrowTv -> 24.dp
                    isTv -> 24.dp
                    else -> 12.dp
                },
                top = if (isTv) 14.dp else 10.dp,
                end = 28.dp + when {
                    wideTv -> 28.dp
                    narrowTv -> 24.dp
                    isTv -> 24.dp
                    else -> 12.dp
                },
                bottom = if (isTv) 24.dp else 18.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(
                when {
                    wideTv -> 14.dp
                    narrowTv -> 12.dp
                    isTv -> 12.dp
                    else -> 10.dp
                },
            ),
        ) {
            // Because the index is part of the key, inserting an episode at the front gives every
            // following card a new key. The item state of those cards is then not carried over.
            itemsIndexed(
                items = safeEpisodes,
                key = { index, episode ->
                    "episode_${index}_${episode.movieToken.trim()}_${episode.lastSeason}_${episode.lastEpisode}"
                },
            ) { index, episode ->
                val token = episode.movieToken.trim()

                // Year and rating stay null until the effect stores them, so their badges appear
                // only after loading. Every card gets the same firstEpisodeRequester and the same
                // up and down targets.
                NewEpisodeCardMain(
                    episode = episode,
                    year = yearMap[token],
                    rating = ratingMap[token],
                    onClick = { onEpisodeClick(episode) },
                    isTv = isTv,
                    isLarge = isLarge,
                    focusRequester = firstEpisodeRequester,
                    upRequester = effectiveSeeAllRequester,
                    downRequester = belowRequester,
                )
            }
        }
    }
}

/**
 * Pill-shaped "Все" text button. A local focused flag drives its colour, TV scale, shadow,
 * background and border.
 */
@Composable
private fun PremiumSeeAllHeaderButton(
    isTv: Boolean,
    requester: FocusRequester,
    downFocusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(100.dp)

    val textColor = if (focused) PremiumFocus else NetflixRed

    val textSize = if (isTv) 15.sp else 13.sp

    Text(
        text = "Все",
        modifier = Modifier
            .scale(if (focused && isTv) 1.04f else 1f)
            .shadow(
                elevation = if (focused) 14.dp else 0.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.32f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.44f else 0f),
            )
            .clip(shape)
            .background(
                if (focused) {
                    PremiumFocusSoft
                } else {
                    Color.White.copy(alpha = 0.055f)
                },
            )
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) {
                    PremiumFocus
                } else {
                    Color.White.copy(alpha = 0.08f)
                },
                shape = shape,
            )
            .focusRequester(requester)
            .then(
                if (isTv) {
                    // Only KeyDown is handled. Down or Right jumps to the first episode, and the
                    // key is consumed only if that focus request succeeded.
                    Modifier.onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            return@onPreviewKeyEvent false
                        }

                        when (event.key) {
                            Key.DirectionDown,
                            Key.DirectionRight,
                            -> requestNewEpisodeFocusSafely(
                                focusRequester = downFocusRequester,
                                tag = "see_all_to_first_episode",
                            )

                            else -> false
                        }
                    }
                } else {
                    Modifier
                },
            )
            .onFocusChanged {
                // hasFocus also counts focus held by a child. This callback sits before focusable,
                // so it observes that focus target.
                focused = it.isFocused || it.hasFocus
            }
            .then(
                if (isTv) {
                    // On TV, an explicit focusable makes the text a D-pad focus target.
                    Modifier.focusable()
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(
                horizontal = 14.dp,
                vertical = 8.dp,
            ),
        color = textColor,
        fontSize = textSize,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * The card is 1.5 times as wide as it is tall, so a 238 dp card is about 159 dp high. All focus
 * requesters are optional. Without up and down targets, no key handler is installed, and focus
 * moves follow the default search.
 */
@Composable
fun NewEpisodeCardMain(
    episode: NewEpisode,
    year: Int? = null,
    rating: Double? = null,
    onClick: () -> Unit,
    isTv: Boolean = true,
    isLarge: Boolean = false,
    focusRequester: FocusRequester? = null,
    upRequester: FocusRequester? = null,
    downRequester: FocusRequester? = null,
) {
    val cfg = LocalConfiguration.current

    val wideTv = isTv && cfg.screenWidthDp >= 960
    val narrowTv = isTv && cfg.screenWidthDp < 960
    // mid covers non-TV screens whose smallest width is at least 600 dp. small covers non-TV
    // screens narrower than 390 dp. The width table below checks mid before small.
    val mid = !isTv && cfg.smallestScreenWidthDp >= 600
    val small = !isTv && cfg.screenWidthDp < 390

    var focused by remember { mutableStateOf(false) }

    val context = LocalContext.current

    // For example, a wide TV without isLarge gives 238 dp, and a phone 380 dp wide that is not a
    // mid screen gives 158 dp.
    val cardWidth = when {
        wideTv -> if (isLarge) 270.dp else 238.dp
        narrowTv -> if (isLarge) 246.dp else 214.dp
        isTv -> if (isLarge) 254.dp else 224.dp
        mid -> if (isLarge) 232.dp else 204.dp
        small -> if (isLarge) 180.dp else 158.dp
        else -> if (isLarge) 200.dp else 176.dp
    }

    val cardRadius = when {
        isTv -> 16.dp
        mid -> 15.dp
        else -> 14.dp
    }

    val cardShape = RoundedCornerShape(cardRadius)

    Box(
        modifier = Modifier
            .width(cardWidth)
            .aspectRatio(1.5f)
            .then(
                if (focusRequester != null) {
                    Modifier.focusRequester(focusRequester)
                } else {
                    Modifier
                },
            )
            .then(
                if (isTv && (upRequester != null || downRequester != null)) {
                    Modifier.onPreviewKeyEvent { event ->
                        if (event.type != KeyEventType.KeyDown) {
                            return@onPreviewKeyEvent false
                        }

                        when (event.key) {
                            Key.DirectionUp -> upRequester?.let {
                                requestNewEpisodeFocusSafely(
                                    focusRequester = it,
                                    tag = "episode_to_see_all",
                                )
                            } ?: false

                            Key.DirectionDown -> downRequester?.let {
                                requestNewEpisodeFocusSafely(
                                    focusRequester = it,
                                    tag = "episode_to_next_row",
                                )
                            } ?: false

                            else -> false
                        }
                    }
                } else {
                    Modifier
                },
            )
            .scale(
                if (focused && isTv) 1.075f else 1f,
            )
            .graphicsLayer {
                cameraDistance = 14f * density

                rotationY = if (focused && isTv) -5f else 0f

                rotationX = if (focused && isTv) 2f else 0f
            }
            .shadow(
                elevation = if (focused) 28.dp else 10.dp,
                shape = cardShape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0.08f),
            )
            .clip(cardShape)
            .background(Color(0xFF151518))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.09f),
                shape = cardShape,
            )
            .onFocusChanged {
                focused = it.isFocused || it.hasFocus
            }
            .focusable()
            .clickable(onClick = onClick),
    ) {
        // Shows a platform placeholder while the poster loads and a report icon if loading fails.
        // The image is cropped to fill the card.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(episode.moviePoster)
                .crossfade(true)
                .placeholder(android.R.drawable.ic_menu_gallery)
                .error(android.R.drawable.ic_menu_report_image)
                .build(),
            contentDescription = episode.movieName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.18f),
                        ),
                    ),
                ),
        )

        // An inner red hairline inset by 2 dp. Its radius is reduced by the same 2 dp to follow
        // the outer curve, so 16 dp becomes 14 dp. coerceAtLeast keeps the radius at 1 dp or more.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(2.dp)
                .border(
                    width = 1.dp,
                    color = NetflixRed.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(
                        (cardRadius - 2.dp).coerceAtLeast(1.dp),
                    ),
                ),
        )

        // The card's BoxScope is passed in so the badges can use align inside it.
        EpisodeTopBadges(
            scope = this,
            season = episode.lastSeason,
            episode = episode.lastEpisode,
            year = year,
            rating = rating,
            isTv = isTv,
        )

        // A null movieName is shown as an empty title.
        EpisodeBottomInfo(
            scope = this,
            title = episode.movieName ?: "",
            isTv = isTv,
            isFocused = focused,
        )
    }
}

/**
 * The top-left row always shows the season and episode pill, for example "S2 • E5", and adds a
 * rating pill only when rating is not null. The top-right column holds a fixed NEW pill.
 */
@Composable
private fun EpisodeTopBadges(
    scope: BoxScope,
    season: Int,
    episode: Int,
    year: Int?,
    rating: Double?,
    isTv: Boolean,
) {
    with(scope) {
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(
                    if (isTv) 7.dp else 6.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(
                if (isTv) 5.dp else 4.dp,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(
                        Color.Black.copy(alpha = 0.78f),
                    )
                    .border(
                        1.dp,
                        PremiumGold.copy(alpha = 0.50f),
                        RoundedCornerShape(100.dp),
                    )
                    .padding(
                        horizontal = if (isTv) 7.dp else 6.dp,
                        vertical = if (isTv) 3.dp else 2.dp,
                    ),
            ) {
                Text(
                    text = "S$season • E$episode",
                    color = PremiumGold,
                    fontSize = if (isTv) 9.sp else 8.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
            }

            if (rating != null) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(100.dp))
                        .background(
                            Color.Black.copy(alpha = 0.80f),
                        )
                        .border(
                            1.dp,
                            PremiumGold.copy(alpha = 0.68f),
                            RoundedCornerShape(100.dp),
                        )
                        .padding(
                            horizontal = if (isTv) 7.dp else 6.dp,
                            vertical = if (isTv) 3.dp else 2.dp,
                        ),
                ) {
                    // Locale.US forces a dot as the decimal separator on any device, and one
                    // decimal is kept, so 7.46 is shown as "★ 7.5".
                    Text(
                        text = "★ ${String.format(Locale.US, "%.1f", rating)}",
                        color = PremiumGold,
                        fontSize = if (isTv) 9.sp else 8.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(
                    if (isTv) 7.dp else 6.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(
                if (isTv) 4.dp else 3.dp,
            ),
            horizontalAlignment = Alignment.End,
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(NetflixRed)
                    .padding(
                        horizontal = if (isTv) 7.dp else 6.dp,
                        vertical = if (isTv) 3.dp else 2.dp,
                    ),
            ) {
                Text(
                    text = "NEW",
                    color = Color.White,
                    fontSize = if (isTv) 9.sp else 8.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Darkens the bottom of the card with a gradient and shows the title and a short bar. The inner
 * bar always fills 42% of a track that spans 70% of the width. Only its colour changes, turning to
 * focus yellow while the card is focused.
 */
@Composable
private fun EpisodeBottomInfo(
    scope: BoxScope,
    title: String,
    isTv: Boolean,
    isFocused: Boolean = false,
) {
    val cfg = LocalConfiguration.current

    // The gradient is 62 dp tall on TV, 54 dp on screens whose smallest width is at least 600 dp,
    // and 48 dp otherwise.
    val bottomH = when {
        isTv -> 62.dp
        cfg.smallestScreenWidthDp >= 600 -> 54.dp
        else -> 48.dp
    }

    with(scope) {
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(bottomH)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.80f),
                            Color.Black.copy(alpha = 0.97f),
                        ),
                    ),
                ),
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(
                    horizontal = if (isTv) 10.dp else 8.dp,
                    vertical = if (isTv) 8.dp else 7.dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Font size follows the same three device tiers as the gradient height.
            val fontSize = when {
                isTv -> 12.sp
                cfg.smallestScreenWidthDp >= 600 -> 11.sp
                else -> 10.sp
            }

            Text(
                text = title,
                color = Color.White,
                fontSize = fontSize,
                fontWeight = FontWeight.Black,
                lineHeight = if (isTv) 15.sp else 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            Spacer(
                Modifier.height(5.dp),
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth(0.70f)
                    .height(if (isTv) 3.dp else 2.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.White.copy(alpha = 0.24f)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(0.42f)
                        .background(if (isFocused) PremiumFocus else NetflixRed),
                )
            }
        }
    }
}
