/*
 * Renders an actor's profile as one scrolling list. The list shows a portrait header, a biography
 * panel that can collapse, up to three optional sections parsed out of the biography, a
 * filmography heading, and one card per film. Footer rows for loading, error, "show more" and
 * empty states come after the films and are chosen from the flags passed in. Data loading and
 * paging stay with the caller, which gets every tap back through the callbacks. Scroll position
 * and the expanded state of the biography are keyed to the actor id, so they reset when a
 * different actor is shown and survive recreation through rememberSaveable.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalnovik.app.data.model.Actor
import com.zalnovik.app.data.model.ActorFilm
import com.zalnovik.app.data.model.actorBiographyParagraphs
import com.zalnovik.app.data.model.cleanActorSectionBoundary
import com.zalnovik.app.data.model.mobileDisplayName
import com.zalnovik.app.data.model.parseActorBiography
import com.zalnovik.app.ui.theme.NetflixRed
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Alias for the brand gold, used here only to tint the awards header icon.
 */
private val ActorGold = SearchBrandGold

/**
 * Muted text colour for placeholder, role and status text.
 */
internal val ActorMuted = SearchBrandMuted

/**
 * Panel fill shared by the portrait frame, every ActorPanel and every film card.
 */
internal val ActorSurface = SearchBrandPanel

/**
 * Stateless about its data: actor may be null while the profile loads, and films may be empty.
 * Rows are added in a fixed order (portrait, biography, non-empty sections, filmography title,
 * films, then footers), so list keys must stay distinct across all of them. Footers depend only on
 * loading, error, hasNextPage and films. For example, loading=false, error=null, hasNextPage=true
 * with two films adds only the "Показать ещё" button.
 */
@Composable
fun MobileActorContent(
    id: String,
    actor: Actor?,
    films: List<ActorFilm>,
    loading: Boolean,
    error: String?,
    hasNextPage: Boolean,
    onBack: () -> Unit,
    onFilm: (ActorFilm) -> Unit,
    onRetry: () -> Unit,
    onNextPage: () -> Unit,
    onHome: () -> Unit,
) {
    // Scroll position is saved per actor id.
    val listState = rememberSaveable(id, saver = LazyListState.Saver) {
        // A new state starts at the first item, so opening a different actor id scrolls back to
        // the portrait.
        LazyListState()
    }
    // Keyed on the biography string, so parsing reruns only when the text changes, not on every
    // recomposition.
    val biographyModel = remember(actor?.biography) {
        // A null actor passes a null biography, and the sections and text below then come from
        // whatever the parser returns for null.
        parseActorBiography(actor?.biography)
    }
    // Saved per id, so each newly shown actor starts collapsed, while rotation or process
    // recreation keeps the current choice.
    val biographyExpanded = rememberSaveable(id) { mutableStateOf(false) }
    // The chevron turns from 0 to 180 degrees over 160 ms. At 180 the down arrow points up, which
    // signals "collapse".
    val chevronRotation by animateFloatAsState(
        targetValue = if (biographyExpanded.value) 180f else 0f,
        animationSpec = tween(160),
        label = "biographyChevron",
    )
    // Not saved, and reset to false whenever the id or the biography changes. The toggle therefore
    // stays hidden until the first collapsed text layout reports overflow.
    val biographyHasOverflow = remember(id, actor?.biography) { mutableStateOf(false) }

    // The top bar receives both the back and home callbacks, and its content sits on the brand
    // black background.
    Scaffold(
        topBar = {
            PremiumSearchTopBar(
                canGoBack = false,
                onBack = onBack,
                onHome = onHome,
                title = "Профиль актёра",
                eyebrow = "ZalnoVik • Актёры",
            )
        },
        containerColor = SearchBrandBlack,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .consumeWindowInsets(padding),
        ) {
            // Drawn before the list inside the Box, so it stays behind the scrolling content.
            PremiumSearchBackground()
            // The top inset is already covered by the Scaffold padding, which the Box consumes.
            // This list therefore adds only the horizontal and bottom safe-drawing insets, so no
            // inset is applied twice.
            LazyColumn(
                modifier = Modifier
                    .testTag("actor-list")
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.safeDrawing.only(
                            WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom,
                        ),
                    ),
                state = listState,
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = 28.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Header row: photo frame, display name and the optional roles line.
                item(key = "portrait") {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // While actor is null, a placeholder Actor with the same id and a
                        // "loading" name feeds the photo and the roles line.
                        val photoActor = actor ?: Actor(
                            id = id,
                            name = "Загружаем профиль…",
                        )
                        // The glow box is 176 dp wide around a 160 dp frame, so the radial red
                        // tint shows about 8 dp on each side.
                        Box(
                            modifier = Modifier
                                .size(width = 176.dp, height = 240.dp)
                                .background(
                                    Brush.radialGradient(
                                        colors = listOf(
                                            NetflixRed.copy(alpha = 0.22f),
                                            Color.Transparent,
                                        ),
                                    ),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // A fixed 160×240 dp bordered frame, so the header height does not
                            // jump when the photo arrives.
                            Surface(
                                modifier = Modifier.size(width = 160.dp, height = 240.dp),
                                shape = RoundedCornerShape(16.dp),
                                color = ActorSurface,
                                border = BorderStroke(1.dp, SearchBrandLine),
                            ) {
                                // Box stacks its children in order. The icon and "no photo" label
                                // are drawn first, and ActorPhoto is drawn on top, covering them
                                // wherever it paints.
                                Box(contentAlignment = Alignment.Center) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            imageVector = Icons.Default.Person,
                                            contentDescription = null,
                                            modifier = Modifier.size(64.dp),
                                            tint = NetflixRed.copy(alpha = 0.65f),
                                        )
                                        Text(
                                            text = "Нет фотографии",
                                            color = ActorMuted,
                                            fontSize = 12.sp,
                                        )
                                    }
                                    // Display name and photo path come from photoActor, so the
                                    // placeholder actor is used until real data arrives.
                                    ActorPhoto(
                                        path = photoActor.photo,
                                        name = photoActor.mobileDisplayName,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(16.dp)),
                                        large = true,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // Builds the same fallback as photoActor, so the title and the photo
                        // always agree on which name is shown.
                        Text(
                            text = (actor ?: Actor(id = id, name = "Загружаем профиль…"))
                                .mobileDisplayName,
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 36.sp,
                        )
                        // Nulls and blank strings are dropped before joining. For example,
                        // ["Актёр", null, " ", "Режиссёр"] becomes "Актёр · Режиссёр", and a list
                        // with nothing left hides the line and its spacer.
                        val roles = (photoActor.roles?.filterNotNull().orEmpty())
                            .filter { it.isNotBlank() }
                        if (roles.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                text = roles.joinToString(" · "),
                                modifier = Modifier.fillMaxWidth(),
                                color = ActorMuted,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }

                // The biography panel is always present, even when there is no text.
                item(key = "biography") {
                    ActorPanel {
                        SearchSectionDivider(false)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = "Биография",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Null when the parsed biography is blank. Otherwise it holds the text
                        // split into paragraphs by actorBiographyParagraphs.
                        val biographyText = biographyModel.biography
                            .takeIf { it.isNotBlank() }
                            ?.let(::actorBiographyParagraphs)
                        if (biographyText == null) {
                            Text(
                                text = "Биография пока отсутствует",
                                color = ActorMuted,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        } else {
                            // Collapsed to six lines; the toggle shows once the text overflows.
                            Text(
                                text = biographyText,
                                color = Color(0xFFE4DDE1),
                                fontSize = 16.sp,
                                lineHeight = 25.sp,
                                maxLines = if (biographyExpanded.value) Int.MAX_VALUE else 6,
                                overflow = TextOverflow.Ellipsis,
                                onTextLayout = { layout ->
                                    if (!biographyExpanded.value) {
                                        // The flag is written only while collapsed. An expanded
                                        // layout has no line limit and would report no overflow,
                                        // which would overwrite the six-line measurement the
                                        // toggle depends on.
                                        biographyHasOverflow.value = layout.hasVisualOverflow
                                    }
                                },
                            )
                            // The toggle appears when the text is expanded (so it can be collapsed
                            // again) or when six lines were not enough. A biography that fits in
                            // six lines gets no button.
                            if (biographyExpanded.value || biographyHasOverflow.value) {
                                // The minimum height gives a 48 dp touch target, and zero
                                // horizontal padding lines the label up with the text above it.
                                TextButton(
                                    onClick = {
                                        biographyExpanded.value = !biographyExpanded.value
                                    },
                                    modifier = Modifier
                                        .heightIn(min = 48.dp),
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = NetflixRed,
                                    ),
                                    contentPadding = PaddingValues(horizontal = 0.dp),
                                ) {
                                    // The label follows the same expanded flag that drives
                                    // maxLines and the chevron.
                                    Text(
                                        if (biographyExpanded.value) "Свернуть" else "Читать полностью",
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    // The same ExpandMore icon serves both states and is turned by
                                    // the animated rotation.
                                    Icon(
                                        imageVector = Icons.Default.ExpandMore,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(20.dp)
                                            .rotate(chevronRotation),
                                    )
                                }
                            }
                        }
                    }
                }

                // Each section title is both the item key and the header text. Titles must
                // therefore stay unique and differ from fixed keys such as "portrait" or
                // "loading". Sections with an empty list add no item at all.
                listOf(
                    Triple("Главные награды", Icons.Default.EmojiEvents, biographyModel.awards),
                    Triple("Главные проекты", Icons.Default.Movie, biographyModel.projects),
                    Triple("Интересные факты", Icons.Default.Star, biographyModel.facts),
                ).forEach { (title, icon, entries) ->
                    if (entries.isNotEmpty()) {
                        item(key = title) {
                            ActorPanel {
                                SearchSectionDivider(false)
                                Spacer(Modifier.height(12.dp))
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Only the awards section is tinted gold; projects and facts
                                    // use the red accent.
                                    Icon(
                                        imageVector = icon,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        tint = if (title == "Главные награды") ActorGold else NetflixRed,
                                    )
                                    Text(
                                        text = title,
                                        color = Color.White,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // Dividers go only between entries, so n entries get n−1 dividers
                                // and a single entry gets none.
                                entries.forEachIndexed { index, entry ->
                                    if (index > 0) {
                                        HorizontalDivider(color = SearchBrandLine)
                                    }
                                    // The title is passed along so that actorSectionEntry can
                                    // strip that section's repeated leading icon.
                                    Text(
                                        text = actorSectionEntry(entry, title),
                                        modifier = Modifier.padding(vertical = 12.dp),
                                        color = Color(0xFFE4DDE1),
                                        fontSize = 15.sp,
                                        lineHeight = 23.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                // A normal scrolling item; the nearly opaque black backing (94%) keeps the heading
                // readable over the background.
                item(key = "filmography-title") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(SearchBrandBlack.copy(alpha = 0.94f))
                            .padding(vertical = 4.dp),
                    ) {
                        Text(
                            text = "Фильмография",
                            color = NetflixRed,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Each film's token is its key, so tokens must be unique within films and must not
                // equal any fixed key, or the list rejects the duplicate. A shared content type
                // lets film rows reuse each other's composition.
                items(
                    count = films.size,
                    key = { index -> films[index].token },
                    contentType = { "film" },
                ) { index ->
                    with(ActorFilmItem(films, onFilm)) { invoke(index) }
                }

                // The message depends on actor: before the profile arrives it reports profile
                // loading, and afterwards film loading.
                if (loading) {
                    item(key = "loading") {
                        ActorPanel {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = NetflixRed,
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    text = if (actor == null) {
                                        "Загружаем профиль…"
                                    } else {
                                        "Загружаем фильмы…"
                                    },
                                    color = ActorMuted,
                                )
                            }
                        }
                    }
                }

                // Shows the caller's error text as given; retry is left entirely to onRetry.
                if (error != null) {
                    item(key = "error") {
                        ActorPanel {
                            Text(
                                text = error,
                                color = Color.White,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Spacer(Modifier.height(8.dp))
                            TextButton(
                                onClick = onRetry,
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = NetflixRed,
                                ),
                            ) { Text("Повторить") }
                        }
                    }
                }

                // "Show more" appears only when idle with no error. This keeps it from sitting
                // next to the spinner or the retry panel.
                if (!loading && error == null && hasNextPage) {
                    item(key = "next-page") {
                        Button(
                            onClick = onNextPage,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = NetflixRed,
                                contentColor = Color.White,
                            ),
                        ) { Text("Показать ещё") }
                    }
                }

                // Checked independently of hasNextPage, so an empty film list with more pages
                // shows both this text and the button.
                if (!loading && error == null && films.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            text = "Фильмы не найдены",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 32.dp),
                            color = ActorMuted,
                            style = MaterialTheme.typography.titleMedium,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared card wrapper: a full-width rounded surface with a 1 dp border. Caller content is laid out
 * in a padded Column, so it can use ColumnScope.
 */
@Composable
internal fun ActorPanel(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = ActorSurface,
        border = BorderStroke(1.dp, SearchBrandLine),
    ) {
        // The gradient is applied before the padding, so the faint red tint covers the whole
        // panel, including the 16 dp inset.
        Column(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            NetflixRed.copy(alpha = 0.045f),
                            ActorSurface,
                        ),
                    ),
                )
                .padding(16.dp),
            content = content,
        )
    }
}

/**
 * Cleans one section entry for display. Titles other than the three known ones return the entry
 * untouched, and even skip cleanActorSectionBoundary. For a known title the entry is first
 * cleaned, then any run of that section's icon at the very start is removed. Each icon may carry a
 * U+FE0F selector and trailing whitespace. For example, "🏆️ 🏆 Оскар" becomes "Оскар", while an
 * icon later in the text stays. Facts accept any of three icons through a character class. The
 * Regex is built anew on every call.
 */
fun actorSectionEntry(entry: String, title: String): String {
    val repeatedIcon = when (title) {
        "Главные награды" -> "🏆"
        "Главные проекты" -> "🎬"
        "Интересные факты" -> "[⭐🌟💡]"
        else -> return entry
    }

    // Boundary cleanup runs before stripping, so the icon pattern sees the cleaned text.
    val source = cleanActorSectionBoundary(entry)

    // Strips any run of the section's leading icons (with optional variation selector).
    return Regex(
        "^(?:$repeatedIcon\\uFE0F?\\s*)+",
    ).replace(source, "")
}

/**
 * Clickable card for one film in the actor's film list.
 */
private class ActorFilmItem(
    private val items: List<ActorFilm>,
    private val onFilm: (ActorFilm) -> Unit,
) {
    /**
     * Reads the film at index from the list captured when the row was built. A tap passes that
     * exact ActorFilm to onFilm, and ActorFilmCardContent draws the card body.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        Surface(
            onClick = { onFilm(item) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            color = ActorSurface,
            border = BorderStroke(1.dp, Color.White.copy(alpha = .07f)),
        ) { ActorFilmCardContent(item) }
    }
}
