/*
 * Renders the TV actor or director profile screen in Compose. A header bar with back and home
 * buttons sits above one lazy vertical list. The list holds a hero card with portrait, roles and
 * biography, horizontal rows of award, project and fact cards, a scrolling filmography, and
 * loading, error, paging and empty rows. TvActorContent derives the parsed biography, the role
 * list and the saved scroll and focus state, then hands everything to tvActorListItems, which
 * decides which list items exist. Data loading and paging belong to the caller, and the screen
 * only reports clicks through its callbacks. Most focusable pieces draw a gold border while
 * focused, and the token of the last clicked film is kept in saveable state so focus can return to
 * that card.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalnovik.app.ui.theme.NetflixRed
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.actorBiographyParagraphs
import com.zalnovik.app.data.model.parseActorBiography
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Surface
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import com.zalnovik.app.data.model.ActorBiography

// Shared colours and gradient brush, plus the composable that draws
// the layered gradient background behind the actor screen.
private val TvActorGold = Color(0xFFFFD54F)
/**
 * Secondary text colour for captions, previews and biography text. It is a public top-level value,
 * so code outside this file can also use it.
 */
val TvActorMuted = Color(0xFFC7CCD3)
/**
 * Dark-red-to-black horizontal brush that fills the hero card, the action buttons, the info cards
 * and the film cards.
 */
private val TvActorGradient = Brush.horizontalGradient(
    listOf(Color(0xFF3A0000), Color(0xFF120000), Color(0xFF050505))
)

/**
 * Emits four full-size layers that the surrounding Box stacks in call order: a dark vertical base,
 * a red wash limited to the top 380 dp that fades to transparent, and two faint radial glows.
 * Their low alphas only tint the base rather than hide it. TvActorContent calls this first inside
 * its root Box, so the header and list draw above these layers.
 */
@Composable
private fun TvActorBackground() {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF120203), Color(0xFF070708), Color.Black))))
    Box(Modifier.fillMaxWidth().height(380.dp).background(Brush.verticalGradient(listOf(NetflixRed.copy(alpha = .26f), Color(0xFF160203).copy(alpha = .30f), Color.Transparent))))
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(NetflixRed.copy(alpha = .13f), Color.Transparent), radius = 1180f)))
    Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0xFFD6A84F).copy(alpha = .075f), Color.Transparent), radius = 760f)))
}

/**
 * Takes actor, films and paging flags from the caller and owns only UI state. That state is the
 * biography expansion, both scroll positions and the last clicked film token, all keyed by id.
 * Opening a different actor starts fresh, while returning to the same id restores the earlier
 * state. With a null actor the hero item draws nothing, but the rest of the list still follows
 * films and the status flags.
 */
@Composable
fun TvActorContent(
    id: String,
    actor: Actor?,
    films: List<ActorFilm>,
    isLoadingMore: Boolean,
    errorMessage: String?,
    hasMore: Boolean,
    backFocus: FocusRequester,
    onBack: () -> Unit,
    onFilm: (ActorFilm) -> Unit,
    onRetry: () -> Unit,
    onNextPage: () -> Unit,
    onHeaderAction: () -> Unit = {}
) {
    // Re-parses only when the raw biography string changes; a null actor passes null through to
    // parseActorBiography.
    val biography = remember(actor?.biography) { parseActorBiography(actor?.biography) }
    // Keyed on the parsed biography text, so the paragraph string handed to the hero card is
    // rebuilt only when that text changes.
    val paragraphs = remember(biography.biography) { actorBiographyParagraphs(biography.biography) }
    // Holds whether the hero shows the full biography. rememberSaveable keeps it across
    // recreation, and the id key resets it to collapsed for another actor.
    val showBio = rememberSaveable(id) { mutableStateOf(false) }
    // Scroll position of the outer vertical list, persisted through LazyListState.Saver so
    // returning to this actor restores where the user was.
    val outerState = rememberSaveable(id, saver = LazyListState.Saver) { LazyListState() }
    // Separate saved position for the horizontal filmography row, so the row keeps its offset even
    // after it scrolls out of the outer list and back.
    val filmsState = rememberSaveable(id, saver = LazyListState.Saver) { LazyListState() }
    // Token of the film card the user last clicked. A click writes it and a successful focus
    // restore clears it. Because it is saveable, it survives leaving the screen. The next line
    // snapshots it once per id on first composition, so TvActorFilmItem still knows which card to
    // refocus after this state has been cleared.
    val focusedLink = rememberSaveable(id) { mutableStateOf<String?>(null) }
    // Attached to the biography toggle in the hero card.
    val headerFocus = remember(id) { FocusRequester() }
    // Link that was focused when this actor was opened
    val initialLink = remember(id) { focusedLink.value }
    // Merges teamRole with the non-null roles, drops blank entries and removes duplicates in
    // first-seen order. Example: teamRole "Actor" with roles ["Actor", null, "", "Director"] gives
    // ["Actor", "Director"]. The hero card shows this list as the line under the name.
    val roleDetails = (listOfNotNull(actor?.teamRole) + actor?.roles.orEmpty().filterNotNull())
        .filter { it.isNotBlank() }
        .distinct()
    // Case-insensitive substring test against both a Russian and an English stem. A single
    // matching role is enough to switch the header subtitle to the director variant.
    val directorContent =
        roleDetails.any { it.contains("режисс", ignoreCase = true) || it.contains("director", ignoreCase = true) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        TvActorBackground()
        // The header stays fixed at the top while the list takes the remaining height through
        // weight(1f), so only the list scrolls.
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TvActorHeader(
                title = if (directorContent) "Профиль режиссёра" else "Профиль актёра",
                backFocusRequester = backFocus,
                onBack = onBack,
                onHome = onHeaderAction
            )
            LazyColumn(
                modifier = Modifier
                    .testTag("tv-actor-list")
                    .weight(1f)
                    .fillMaxWidth(),
                state = outerState,
                contentPadding = PaddingValues(horizontal = 32.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp)
            ) {
                // Item building is delegated, with the LazyColumn scope passed explicitly as the
                // first argument. The arguments are positional, so their order must match the
                // parameter list of tvActorListItems.
                tvActorListItems(
                    this,
                    biography,
                    films,
                    isLoadingMore,
                    errorMessage,
                    hasMore,
                    actor,
                    roleDetails,
                    paragraphs,
                    headerFocus,
                    backFocus,
                    showBio,
                    filmsState,
                    initialLink,
                    focusedLink,
                    onFilm,
                    onRetry,
                    onNextPage
                )
            }
        }
    }
}

/**
 * Hero card for one actor, which draws nothing when actor is null. aliases receives the role list
 * and biographyText the paragraph string. The toggle requester is attached to the expand/collapse
 * button, and the mode requester becomes that button's up target. In tvActorListItems the mode
 * requester is the header back button, so pressing up from the toggle jumps there.
 */
@Composable
private fun LazyItemScope.TvActorItem(
    actor: Actor?,
    aliases: List<String>,
    biographyText: String,
    biographyToggleFocusRequester: FocusRequester,
    biographyModeFocusRequester: FocusRequester,
    biographyExpandedState: MutableState<Boolean>
) {
    // Delegates to the caller's MutableState, so toggling here writes straight back to the
    // saveable flag in TvActorContent.
    var isBiographyExpanded by biographyExpandedState
    if (actor != null) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(TvActorGradient)
                .border(1.dp, NetflixRed.copy(alpha = 0.45f), RoundedCornerShape(20.dp))
                .padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top
        ) {
            // requiredSize fixes the portrait at 264 × 352 dp even if the Row offers less room.
            Box(
                modifier = Modifier
                    .requiredSize(264.dp, 352.dp)
                    .testTag("tv-actor-portrait")
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xFF160203))
                    .border(1.dp, TvActorGold.copy(alpha = 0.8f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Fallback shows the first character of the trimmed name plus a caption, and a
                // blank name gives an empty initial. ActorPhoto is the later child of this Box, so
                // it draws on top of the fallback wherever it paints.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(actor.name.trim().firstOrNull()?.toString().orEmpty(), color = TvActorGold, fontSize = 54.sp)
                    Text("Нет фотографии", color = TvActorMuted, fontSize = 12.sp)
                }
                // The 3 dp padding and 13 dp clip keep the photo inside the 1 dp gold border of
                // the 16 dp frame.
                ActorPhoto(
                    path = actor.photo,
                    name = actor.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(3.dp)
                        .clip(RoundedCornerShape(13.dp)),
                    large = true
                )
            }
            // weight(1f) gives the text column all width left after the fixed portrait and the 28
            // dp gap.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                Text("ZALNOVIK • ПЕРСОНЫ", color = NetflixRed, fontSize = 12.sp, letterSpacing = 2.sp)
                Text(actor.name, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold, lineHeight = 38.sp)
                if (aliases.isNotEmpty()) {
                    Text(aliases.joinToString(" · "), color = TvActorMuted, fontSize = 17.sp)
                }
                // When the text is blank, no preview, toggle or full text is shown.
                if (biographyText.isNotBlank()) {
                    // Collapsed mode shows a four-line preview that ends in an ellipsis.
                    if (!isBiographyExpanded) {
                        Text(
                            text = biographyText,
                            modifier = Modifier.testTag("tv-biography-preview"),
                            color = TvActorMuted,
                            fontSize = 17.sp,
                            lineHeight = 26.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // The toggle stays visible in both modes, and only its label follows the
                    // state.
                    TvActorAction(
                        text = if (isBiographyExpanded) "Свернуть биографию" else "Полная биография",
                        modifier = Modifier
                            .testTag("tv-biography-toggle")
                            .focusRequester(biographyToggleFocusRequester)
                            .focusProperties { up = biographyModeFocusRequester },
                        onClick = { isBiographyExpanded = !isBiographyExpanded }
                    )
                    // Expanded mode splits on blank lines and drops blank pieces. Each piece
                    // becomes a focusable TvActorReadingText, so D-pad down steps through the
                    // biography and the outer list scrolls along. Example: a 1,450-character
                    // paragraph yields pieces of 600, 600 and 250 characters.
                    if (isBiographyExpanded) {
                        biographyText.split("\n\n")
                            .filter { it.isNotBlank() }
                            .forEach { paragraph ->
                                // Длинные абзацы выводятся отдельными текстами по 600 символов.
                                paragraph
                                    .chunked(600)
                                    .forEach { chunk -> TvActorReadingText(chunk) }
                            }
                    }
                }
            }
        }
    }
}

/**
 * Top bar with the logo, the brand name and the given subtitle, plus back and home buttons. Only
 * the back button takes an outside FocusRequester, which lets other items route focus to it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TvActorHeader(
    title: String,
    backFocusRequester: FocusRequester,
    onBack: () -> Unit,
    onHome: () -> Unit
) {
    // 62% white for the subtitle line.
    val muted = Color.White.copy(alpha = 0.62f)
    TopAppBar(
        modifier = Modifier.testTag("tv-actor-header"),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvActorHeaderLogo(42.dp, 13.dp, 29.sp)
                Spacer(Modifier.width(10.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("ZalnoVik", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black, maxLines = 1)
                    Text(title, color = muted, fontSize = 12.sp, maxLines = 1)
                }
            }
        },
        navigationIcon = {
            TvActorHeaderButton(
                Icons.Default.ArrowBack,
                "Назад",
                Modifier
                    .testTag("tv-actor-back")
                    .focusRequester(backFocusRequester),
                onBack
            )
        },
        actions = {
            TvActorHeaderButton(
                Icons.Default.Home,
                "Главная",
                Modifier.testTag("tv-actor-home"),
                onHome
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF050506),
            titleContentColor = Color.White
        )
    )
}

/**
 * Round 46 dp icon button for the header. focused is true when the button or a descendant holds
 * focus; the border then widens from 1 to 3 dp and turns gold, the same value as TvActorGold.
 * onFocusChanged sits before clickable in the chain so it observes the focus target that clickable
 * adds.
 */
@Composable
private fun TvActorHeaderButton(
    icon: ImageVector,
    contentDescription: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Per-button flag, remembered without a key, so it resets only when the button leaves
    // composition.
    var focused by remember { mutableStateOf(false) }

    // The caller's modifier comes first, so its test tag and focus requester cover the whole
    // button.
    Box(
        modifier = modifier
            .padding(horizontal = 6.dp)
            .size(46.dp)
            .clip(RoundedCornerShape(100.dp))
            .background(Color.White.copy(alpha = 0.07f))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) Color(0xFFFFD54F) else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(100.dp)
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
}

/**
 * Square brand mark: a letter on a dark radial gradient with a red glow and a gloss overlay. Size,
 * corner radius and letter size are parameters; the header passes 42 dp, 13 dp and 29 sp.
 */
@Composable
private fun TvActorHeaderLogo(
    boxSize: Dp,
    cornerSize: Dp,
    textSize: TextUnit
) {
    // shadow comes before clip so the red glow is drawn outside the rounded square instead of
    // being clipped away.
    Box(
        modifier = Modifier
            .size(boxSize)
            .shadow(
                elevation = 18.dp,
                shape = RoundedCornerShape(cornerSize),
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(RoundedCornerShape(cornerSize))
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF3A0000),
                        Color(0xFF120000),
                        Color(0xFF050505)
                    ),
                    radius = 120f
                )
            )
            .border(
                width = 1.dp,
                color = NetflixRed.copy(alpha = 0.58f),
                shape = RoundedCornerShape(cornerSize)
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = textSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )
        // Drawn after the letter, so its light-top, dark-bottom gradient lies over it.
        // matchParentSize sizes it to the logo without changing the Box's own measurement.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}


/**
 * Rounded label-plus-arrow button used for the biography toggle, retry and load-more. Surface with
 * onClick makes it clickable and focusable. The hasFocus flag switches the border width and colour
 * and the arrow tint to gold. The 48 dp minimum height keeps short labels at a steady size.
 */
@Composable
private fun TvActorAction(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Surface(onClick = onClick, modifier = modifier.heightIn(min = 48.dp).onFocusChanged { focused = it.hasFocus }, shape = shape, color = Color.Transparent, border = BorderStroke(if (focused) 2.dp else 1.dp, if (focused) TvActorGold else NetflixRed.copy(alpha = .7f))) { Row(Modifier.background(TvActorGradient).padding(horizontal = 22.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) { Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold); Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (focused) TvActorGold else Color.White) } }
}

/**
 * Section title row: a 4 × 24 dp red bar, the text, and a 1 dp rule that takes the remaining width
 * via weight(1f) and fades out. Internal, so other files in the module can reuse it.
 */
@Composable
internal fun TvActorHeading(text: String) = Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Box(Modifier.size(4.dp, 24.dp).background(NetflixRed, RoundedCornerShape(2.dp))); Text(text, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.SemiBold); Box(Modifier.weight(1f).height(1.dp).background(Brush.horizontalGradient(listOf(NetflixRed.copy(alpha = .32f), Color.White.copy(alpha = .07f), Color.Transparent)))) }


/**
 * One focusable block of biography text. onFocusChanged precedes focusable, so the flag tracks
 * this block's own focus and shows a gold outline. The border is applied before padding, so the
 * outline sits 4 dp outside the text.
 */
@Composable
private fun TvActorReadingText(text: String) {
    var focused by remember { mutableStateOf(false) }
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { focused = it.hasFocus }
            .border(
                1.dp,
                if (focused) TvActorGold else Color.Transparent,
                RoundedCornerShape(6.dp),
            )
            .focusable()
            .padding(4.dp),
        color = TvActorMuted,
        fontSize = 17.sp,
        lineHeight = 26.sp,
    )
}

/**
 * Card for one entry in an awards, projects or facts row. tvActorListItems passes the item text as
 * section and the row title as entry, so entry decides the width; both go to actorSectionEntry for
 * the displayed text. fillMaxHeight takes the row height, which the row sets with
 * IntrinsicSize.Min, so cards in one row match the tallest card. Focusable, so the D-pad walks the
 * cards and the row scrolls along.
 */
@Composable
private fun TvActorInfoCard(section: String, entry: String) {
    val cardShape = RoundedCornerShape(16.dp)
    var cardFocused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            // The facts card is slightly wider than the others.
            .width(if (entry == "Интересные факты") 280.dp else 260.dp)
            .fillMaxHeight()
            .onFocusChanged { cardFocused = it.hasFocus }
            .background(TvActorGradient, cardShape)
            .border(
                if (cardFocused) 2.dp else 1.dp,
                if (cardFocused) TvActorGold else NetflixRed.copy(alpha = 0.45f),
                cardShape,
            )
            .focusable()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Short red accent line above the text.
        Box(modifier = Modifier.size(width = 24.dp, height = 3.dp).background(NetflixRed))
        Text(
            text = actorSectionEntry(section, entry),
            color = TvActorMuted,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
    }
}


// Film card for the actor screen: poster, title, year and an arrow; the border is highlighted while focused.
@Composable
private fun TvActorFilmCard(film: ActorFilm, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Only drives the border width and colour; the arrow tint stays red.
    var focused by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val lowQualityPoster = film.poster
    // Rebuilt only when context or poster changes, so focus-driven recomposition reuses the same
    // request. The image is decoded at 160 × 240 pixels with no crossfade.
    val posterRequest = remember(context, lowQualityPoster) {
        ImageRequest.Builder(context)
            .data(film.poster)
            .size(
                width = 160,
                height = 240,
            )
            .crossfade(false)
            .build()
    }
    val shape = RoundedCornerShape(16.dp)
    val cardSurfaceRed = Color(0xFF0B0B0E)

    // Fixed 330 dp width keeps every card in the row the same size regardless of title length.
    Surface(onClick = onClick, modifier = modifier
        .width(330.dp)
        .onFocusChanged { focused = it.hasFocus },
        shape = shape, color = cardSurfaceRed,
        border = BorderStroke(
            if (focused) 2.dp else 1.dp,
            if (focused) {
                TvActorGold
            } else {
                NetflixRed.copy(alpha = 0.45f)
            },
        )) {
        Row(modifier = Modifier
            .background(TvActorGradient)
            .padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The red letter is the placeholder. AsyncImage is added on top only for a non-null,
            // non-blank poster, and it covers the letter once the image draws.
            Box(modifier = Modifier
                .size(72.dp, 108.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0xFF120000)), contentAlignment = Alignment.Center) {
                Text("A", color = NetflixRed, fontSize = 32.sp, fontWeight = FontWeight.Black)
                if (!lowQualityPoster.isNullOrBlank()) {
                    AsyncImage(
                        model = posterRequest,
                        contentDescription = film.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(film.name,
                    color = Color.White,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 3, lineHeight = 24.sp,
                    overflow = TextOverflow.Ellipsis,
                )
                // The year line is left out when year is null.
                film.year?.let { year ->
                    Text(year.toString(), color = TvActorMuted, fontSize = 15.sp)
                }
            }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(24.dp), tint = NetflixRed)
        }
    }
}

/**
 * Composes one filmography card for a row index and returns focus to the card last clicked.
 * restoreFilm is the token snapshot taken when the screen opened. returnFilmState is the saveable
 * token that a click writes and a successful restore clears. A new instance is built for every
 * item composition, so remembered values live inside invoke, not in the object.
 */
internal class TvActorFilmItem(
    private val items: List<ActorFilm>,
    private val restoreFilm: String?,
    private val returnFilmState: MutableState<String?>,
    private val onFilm: (ActorFilm) -> Unit,
) {
    /**
     * index must lie within items. The film at that index supplies both the card and the token
     * compared for focus restore.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val film = items[index]
        // One requester per item slot, kept while that item stays composed.
        val requester = remember { FocusRequester() }
        // Restores only for the card whose token equals the snapshot, and only while the saved
        // token is still set. Once it is cleared, the same card scrolling back into view does not
        // grab focus again.
        if (restoreFilm == film.token && returnFilmState.value != null) {
            // Keyed on Unit, so it runs once each time this card enters composition with the
            // condition true.
            LaunchedEffect(Unit) {
                // Wait one frame so the card is laid out before taking focus back
                withFrameNanos { }
                // Clearing the token after moving focus stops later recompositions from pulling
                // focus back. Example: clicking film "t1" stores "t1". On return initialLink is
                // "t1", that card takes focus and the state becomes null.
                requester.requestFocus()
                returnFilmState.value = null
            }
        }
        TvActorFilmCard(
            film = film,
            modifier = Modifier.focusRequester(requester),
            onClick = remember(onFilm, returnFilmState, film) {
                {
                    // The token is stored before onFilm navigates away, so rememberSaveable in
                    // TvActorContent saves it with the screen.
                    returnFilmState.value = film.token
                    onFilm(film)
                }
            },
        )
    }
}

// Fills the actor list: hero with biography, biography sections, filmography row and status rows.
private fun tvActorListItems(
    scope: LazyListScope,
    biography: ActorBiography,
    films: List<ActorFilm>,
    isLoadingMore: Boolean,
    errorMessage: String?,
    hasMore: Boolean,
    actor: Actor?,
    roleDetails: List<String>,
    paragraphs: String,
    headerFocus: FocusRequester,
    backFocus: FocusRequester,
    showBio: MutableState<Boolean>,
    filmsState: LazyListState,
    initialLink: String?,
    focusedLink: MutableState<String?>,
    onFilm: (ActorFilm) -> Unit,
    onRetry: () -> Unit,
    onNextPage: () -> Unit,
) = with(scope) {
    // Hero item first. headerFocus becomes the toggle's requester and backFocus its up target, so
    // D-pad up from the toggle lands on the header back button.
    item(key = "hero") { TvActorItem(actor, roleDetails, paragraphs, headerFocus, backFocus, showBio) }
    // Three sections in fixed order; an empty list produces neither heading nor row. Keys come
    // from the titles, as in "Главные награды-heading" and "Главные награды", so each stays unique
    // within the list.
    listOf(
        "Главные награды" to biography.awards,
        "Главные проекты" to biography.projects,
        "Интересные факты" to biography.facts,
    ).forEach { (title, items) ->
        if (items.isNotEmpty()) {
            item(key = "$title-heading") { TvActorHeading(title) }
            item(key = title) {
                // Scrolls horizontally with its own remembered scroll state. The IntrinsicSize.Min
                // height lets fillMaxHeight cards stretch to the tallest one.
                Row(
                    modifier = Modifier
                        .horizontalScroll(rememberScrollState())
                        .height(IntrinsicSize.Min)
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) { items.forEach { TvActorInfoCard(it, title) } }
            }
        }
    }
    // Heading and row appear only when films is non-empty; the row reuses the saved filmsState, so
    // its offset survives.
    if (films.isNotEmpty()) {
        item(key = "filmography-title") { TvActorHeading("Фильмография ZalnoVik") }
        item(key = "filmography") {
            LazyRow(state = filmsState, horizontalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(3.dp)) {
                // TvActorFilmKey and TvActorFilmContentType fill the key and contentType slots of
                // items, built from the token and a constant "film" label. Each cell delegates to
                // a fresh TvActorFilmItem sharing initialLink and focusedLink.
                items(films.size, TvActorFilmKey({ it.token }, films), TvActorFilmContentType({ "film" }, films)) { TvActorFilmItem(films, initialLink, focusedLink, onFilm).invoke(this, it) }
            }
        }
    }
    // Spinner while a page loads, shown below any films already listed.
    if (isLoadingMore) item(key = "loading") { CircularProgressIndicator(Modifier.size(28.dp), color = NetflixRed) }
    // Error row with the message and a retry button that calls onRetry. It is checked apart from
    // the spinner, so both can appear together.
    errorMessage?.let { item(key = "error") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(it, color = Color.White)
            TvActorAction("Повторить", onClick = onRetry)
        }
    } }
    // Load-more appears only when nothing is loading, there is no error and the caller reports
    // more pages. With isLoadingMore true or an error set, neither this row nor the empty text is
    // added.
    if (!isLoadingMore && errorMessage == null && hasMore) item(key = "more") { TvActorAction("Ещё фильмы", onClick = onNextPage) }
    // The empty message uses the same idle, no-error condition and is shown when films is empty.
    if (!isLoadingMore && errorMessage == null && films.isEmpty()) item(key = "empty") { Text("В каталоге ZalnoVik пока нет фильмов этой персоны", color = TvActorMuted, fontSize = 17.sp) }
}
