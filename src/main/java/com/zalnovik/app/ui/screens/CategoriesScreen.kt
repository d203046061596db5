/*
 * Shows a genre picker: a fixed list of Category entries laid out as a lazy grid of focusable
 * cards, under a top bar with a back button and a logo. The device class is worked out once per
 * composition from the leanback feature, the UI mode and the screen width, and it sets the column
 * count, paddings, spacing and element sizes. Choosing a card navigates to "category/<slug>", and
 * the back button calls navigateUp. On TV, one FocusRequester is attached only to the first card
 * so that it can take initial focus. Each card and the back button keep their own focused flag,
 * which drives scale, tilt, glow, border and tint.
 */
package com.zalnovik.app.ui.screens

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Category
import com.zalnovik.app.ui.theme.NetflixRed

/**
 * Shared palette for this screen. PremiumFocus is the yellow used for every focus border, glow and
 * tint. PremiumMuted is white at 62% alpha for secondary text. PremiumLine is the border of an
 * unfocused card. PremiumSilver is the unfocused underline on a card.
 */
private val PremiumBlack = Color(0xFF050506)
private val PremiumPanel = Color(0xFF0B0B0E)
private val PremiumCard = Color(0xFF141416)
private val PremiumMuted = Color.White.copy(alpha = 0.62f)
private val PremiumLine = Color.White.copy(alpha = 0.08f)
private val PremiumSilver = Color(0xFFC7CCD3)
private val PremiumFocus = Color(0xFFFFD54F)

/**
 * Entry screen: it builds the static category list, picks a layout for TV, tablet or phone, and
 * renders the top bar, the layered background and the grid inside a Scaffold.
 */
@Composable
fun CategoriesScreen(navController: NavController) {
    // Static data: 19 entries, each created with 0 as its third argument. The header shows
    // categories.size, so adding or removing an entry here changes the shown count with no other
    // edit.
    val categories = listOf(
        Category("", "🎬 Все фильмы", 0),
        Category("action", "🔥 Боевики", 0),
        Category("comedy", "😂 Комедии", 0),
        Category("drama", "🎭 Драмы", 0),
        Category("horror", "👻 Ужасы", 0),
        Category("fantasy", "🐉 Фэнтези", 0),
        Category("sci-fi", "🚀 Фантастика", 0),
        Category("thriller", "🔪 Триллеры", 0),
        Category("romance", "💕 Мелодрамы", 0),
        Category("crime", "🔫 Криминал", 0),
        Category("adventure", "🏔️ Приключения", 0),
        Category("family", "👨‍👩‍👧 Семейные", 0),
        Category("animation", "🎨 Мультфильмы", 0),
        Category("documentary", "📹 Документальные", 0),
        Category("war", "⚔️ Военные", 0),
        Category("western", "🤠 Вестерн", 0),
        Category("history", "📜 История", 0),
        Category("music", "🎵 Музыка", 0),
        Category("sport", "🏆 Спорт", 0)
    )

    val configuration = LocalConfiguration.current
    val context = LocalContext.current
    val screenWidthDp = configuration.screenWidthDp
    // A device counts as TV if it reports the leanback feature or if the UI mode type is
    // television. Either one is enough.
    val isLeanbackDevice = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    val isTelevisionUi = (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    val isTv = isLeanbackDevice || isTelevisionUi

    // TV takes priority, so a wide TV is never treated as a tablet. Example: a non-TV device 800dp
    // wide is a tablet, and 599dp falls to the phone layout.
    val isTablet = !isTv && screenWidthDp >= 600
    // Only the landscape and portrait orientation values are matched. A tablet reporting any other
    // orientation matches neither flag and falls to the phone column count.
    val isLandscapeTablet = isTablet && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isPortraitTablet = isTablet && configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    // TV sizes split at 960dp: a TV 960dp wide is large, and one 959dp wide is small.
    val isSmallTv = isTv && screenWidthDp < 960
    val isLargeTv = isTv && screenWidthDp >= 960

    // The first matching branch wins. Examples: a TV 1280dp wide gives 5 columns; a TV 720dp wide
    // gives 4; a landscape tablet 900dp wide gives 8; a portrait tablet 600dp wide gives 4; a
    // phone 411dp wide gives 2. With 19 cards and 5 columns, the grid has 4 card rows (5+5+5+4);
    // with 2 columns it has 10.
    val columns = when {
        isLargeTv -> 5
        isSmallTv -> 4
        isLandscapeTablet -> 8
        isPortraitTablet -> 4
        else -> 2
    }

    // Unlike the column count, padding and spacing go by isTablet alone, so tablets share 18dp
    // whatever their orientation.
    val horizontalPadding = when {
        isLargeTv -> 30.dp
        isSmallTv -> 24.dp
        isTablet -> 18.dp
        else -> 14.dp
    }

    val gridSpacing = when {
        isLargeTv -> 18.dp
        isSmallTv -> 16.dp
        isTablet -> 14.dp
        else -> 12.dp
    }

    // remember keeps a single requester across recompositions, so the effect below and the
    // modifier on card 0 refer to the same object.
    val firstCategoryFocusRequester = remember { FocusRequester() }

    // Keyed on isTv, so the effect runs on first composition and again only if the TV flag
    // changes. requestFocus throws when the requester is not yet attached to a composed node, and
    // the empty catch swallows that. Focus then just stays wherever the system placed it.
    LaunchedEffect(isTv) {
        if (isTv) {
            try {
                firstCategoryFocusRequester.requestFocus()
            } catch (_: Exception) {}
        }
    }

    // The top bar's back action only calls navigateUp. The Scaffold's innerPadding is applied to
    // the content Box so that the grid starts below the bar.
    Scaffold(
        topBar = {
            PremiumCategoriesTopBar(isTv = isTv, onBack = { navController.navigateUp() })
        },
        containerColor = PremiumBlack
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(PremiumBlack)
                .padding(innerPadding)
        ) {
            // Box draws its children in declaration order, so the background layers paint first
            // and the grid scrolls above them.
            PremiumCategoriesBackground()

            // GridCells.Fixed gives exactly `columns` columns of equal width. TV gets larger top
            // and bottom content padding than other devices.
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = horizontalPadding,
                    top = if (isTv) 18.dp else 12.dp,
                    end = horizontalPadding,
                    bottom = if (isTv) 40.dp else 26.dp
                ),
                verticalArrangement = Arrangement.spacedBy(gridSpacing),
                horizontalArrangement = Arrangement.spacedBy(gridSpacing)
            ) {
                // maxLineSpan makes the header take a whole row at any column count, so the cards
                // always start on the next row.
                item(key = "categories_header", span = { GridItemSpan(maxLineSpan) }) {
                    PremiumCategoriesHeader(isTv = isTv, totalCount = categories.size)
                }

                // The key joins slug, name and index, so it stays unique even if two entries share
                // both slug and name. The requester is passed only at index 0; every other card
                // gets null.
                itemsIndexed(
                    items = categories,
                    key = { index, category -> "${category.slug}_${category.name}_$index" }
                ) { index, category ->
                    PremiumCategoryCard(
                        category = category,
                        isTv = isTv,
                        isTablet = isTablet,
                        requester = if (index == 0) firstCategoryFocusRequester else null,
                        onClick = {
                            navController.navigate("category/${category.slug}")
                        }
                    )
                }
            }
        }
    }
}

/**
 * Square focusable icon button for the top bar. The focus ring and glow show on every device, but
 * the 6% scale-up happens only when isTv is true.
 */
@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    isTv: Boolean,
    onClick: () -> Unit
) {
    // Set from onFocusChanged and read by the modifiers and the icon tint, so a focus change
    // recomposes the button's look.
    var focused by remember { mutableStateOf(false) }

    // Order matters. The shadow uses clip = false and comes before clip, so the glow spreads
    // outside the rounded shape while the background is clipped. onFocusChanged comes before
    // focusable so that it sees that node's focus state. With no focus, the shadow elevation and
    // glow alphas drop to 0.
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(if (isTv) 46.dp else 40.dp)
            .scale(if (focused && isTv) 1.06f else 1f)
            .shadow(
                elevation = if (focused) 16.dp else 0.dp,
                shape = RoundedCornerShape(14.dp),
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.48f else 0f)
            )
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.055f))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f),
                shape = RoundedCornerShape(14.dp)
            )
            .onFocusChanged { state -> focused = state.isFocused || state.hasFocus }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // The tint follows the same focused flag as the border, so the icon turns yellow together
        // with the ring.
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (isTv) 26.dp else 22.dp),
            tint = if (focused) PremiumFocus else Color.White
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PremiumCategoriesTopBar(
    isTv: Boolean,
    onBack: () -> Unit
) {
    // The bar is black at 94% alpha, so the red background gradient shows through slightly. Every
    // size below switches on isTv alone.
    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo's size, corner radius and font size all shrink together on non-TV
                // devices: 42/13/29 on TV against 34/10/23.
                PremiumAllaLogo(
                    size = if (isTv) 42.dp else 34.dp,
                    cornerRadius = if (isTv) 13.dp else 10.dp,
                    fontSize = if (isTv) 29.sp else 23.sp
                )

                Spacer(modifier = Modifier.width(10.dp))

                Column {
                    Text(
                        text = "Категории",
                        color = Color.White,
                        fontSize = if (isTv) 25.sp else 19.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = "ZalnoVik • жанры фильмов и сериалов",
                        color = PremiumMuted,
                        fontSize = if (isTv) 12.sp else 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            PremiumTopIconButton(
                icon = Icons.Default.ArrowBack,
                contentDescription = "Назад",
                isTv = isTv,
                onClick = onBack
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Black.copy(alpha = 0.94f),
            titleContentColor = Color.White
        )
    )
}

/**
 * Emits four full-area or edge layers straight into the caller's Box. Each later layer is drawn on
 * top of the ones before it.
 */
@Composable
private fun PremiumCategoriesBackground() {
    // Base vertical gradient from a dark red tint at the top, through PremiumBlack, to pure black
    // at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF110304),
                        PremiumBlack,
                        Color.Black
                    )
                )
            )
    )

    // A 320dp band across the top that fades a 16% red into transparency, behind the header area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        NetflixRed.copy(alpha = 0.16f),
                        Color.Transparent
                    )
                )
            )
    )

    // The radial gradient's radius is 1100 pixels, not dp, so it covers less of the screen on
    // denser displays. With no center given, the brush centers on the Box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        NetflixRed.copy(alpha = 0.08f),
                        Color.Transparent
                    ),
                    radius = 1100f
                )
            )
    )

    // A 320dp strip down the left edge that darkens from 55% black to transparent.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(320.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color.Black.copy(alpha = 0.55f),
                        Color.Black.copy(alpha = 0.14f),
                        Color.Transparent
                    )
                )
            )
    )
}

/**
 * Full-width grid header: an accent line, the title, the category count and a "GENRES" pill.
 * Padding and font sizes switch on isTv.
 */
@Composable
private fun PremiumCategoriesHeader(
    isTv: Boolean,
    totalCount: Int
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = if (isTv) 28.dp else 14.dp, top = if (isTv) 22.dp else 14.dp, end = if (isTv) 28.dp else 14.dp, bottom = if (isTv) 12.dp else 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Short solid red bar. The 100dp corner radius is larger than half its height, so the
            // ends come out fully rounded.
            Box(
                modifier = Modifier
                    .width(if (isTv) 58.dp else 42.dp)
                    .height(if (isTv) 4.dp else 3.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(NetflixRed)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) makes this 1dp gradient line fill whatever width remains after the red
            // bar and the 12dp spacer.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                NetflixRed.copy(alpha = 0.34f),
                                Color.White.copy(alpha = 0.08f),
                                Color.Transparent
                            )
                        )
                    )
            )
        }

        Spacer(modifier = Modifier.height(if (isTv) 18.dp else 12.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the title column take the free width, which keeps the pill flush to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Выберите жанр",
                    color = Color.White,
                    fontSize = if (isTv) 28.sp else 21.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "Доступно категорий: $totalCount",
                    color = PremiumMuted,
                    fontSize = if (isTv) 14.sp else 12.sp,
                    maxLines = 1
                )
            }

            // Pill badge. Clip, background and border share the same rounded shape, and the
            // padding is applied last, so it is inner space around the text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(100.dp))
                    .background(Color.White.copy(alpha = 0.055f))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(100.dp))
                    .padding(horizontal = if (isTv) 16.dp else 12.dp, vertical = if (isTv) 9.dp else 7.dp)
            ) {
                Text(
                    text = "GENRES",
                    color = NetflixRed,
                    fontSize = if (isTv) 15.sp else 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * One genre card. It splits the name into a large leading glyph and a one-line title, and on focus
 * it scales up, tilts on TV and switches to the yellow border and glow. When a requester is given,
 * callers can move focus to this card from outside.
 */
@Composable
internal fun PremiumCategoryCard(
    category: Category,
    isTv: Boolean,
    isTablet: Boolean,
    requester: FocusRequester? = null,
    onClick: () -> Unit
) {
    // Like the top button, the flag is true when the card or any child has focus, and every
    // focus-dependent value below reads it.
    var focused by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(if (isTv) 22.dp else 18.dp)
    // TV cards are tallest at 126dp. Tablet cards, at 108dp, are shorter than phone cards at
    // 112dp.
    val height = when {
        isTv -> 126.dp
        isTablet -> 108.dp
        else -> 112.dp
    }

    // The name starts with an emoji, followed by a space and the genre title
    val displayTitle = category.name.substringBefore(" ")
    // If there is no space, both calls return the whole name, so the full name shows in both the
    // large top slot and the bottom title. Example: "🎬 Все фильмы" gives "🎬" and "Все фильмы",
    // because only the first space splits.
    val displaySubtitle = category.name.substringAfter(" ", category.name)

    // focusRequester is placed before focusable so the requester targets this card's focus node.
    // scale and graphicsLayer come before shadow and clip, so the whole card, shadow included,
    // scales and tilts as one.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .scale(if (focused && isTv) 1.055f else 1f)
            .graphicsLayer {
                // cameraDistance is in pixels, so multiplying by density keeps the perspective of
                // the 3D tilt the same across screen densities. The tilt is -4° around Y and 2°
                // around X, only when focused on TV.
                cameraDistance = 14f * density
                rotationY = if (focused && isTv) -4f else 0f
                rotationX = if (focused && isTv) 2f else 0f
            }
            .shadow(
                elevation = if (focused) 28.dp else 10.dp,
                shape = shape,
                clip = false,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.30f else 0.06f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.42f else 0.08f)
            )
            .clip(shape)
            .background(PremiumCard.copy(alpha = 0.96f))
            .border(
                width = if (focused) 3.dp else 1.dp,
                color = if (focused) PremiumFocus else PremiumLine,
                shape = shape
            )
            .onFocusChanged { state -> focused = state.isFocused || state.hasFocus }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart
    ) {
        // Diagonal overlay across the whole card. Only its first stop brightens on focus, from 6%
        // to 12% white.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = if (focused) 0.12f else 0.06f),
                            PremiumPanel.copy(alpha = 0.96f),
                            Color.Black.copy(alpha = 0.86f)
                        )
                    )
                )
        )

        // Glow in the top-right corner, sized 92dp or 78dp. Its radius is 130 pixels, and its
        // alpha doubles on focus.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(if (isTv) 92.dp else 78.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            PremiumFocus.copy(alpha = if (focused) 0.20f else 0.10f),
                            Color.Transparent
                        ),
                        radius = 130f
                    )
                )
        )

        // Large text in the top-left. No color is set, so it takes the default text color.
        Text(
            text = displayTitle,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = if (isTv) 18.dp else 14.dp, top = if (isTv) 14.dp else 12.dp),
            fontSize = if (isTv) 38.sp else 32.sp
        )

        // Bottom-aligned block with the title and an underline. The title is cut to one line with
        // an ellipsis so that long names cannot push into the glyph above.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = if (isTv) 18.dp else 14.dp, end = if (isTv) 18.dp else 14.dp, bottom = if (isTv) 16.dp else 14.dp)
        ) {
            Text(
                text = displaySubtitle,
                color = Color.White,
                fontSize = if (isTv) 19.sp else 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(5.dp))
            // The underline is 55% of the column's inner width and turns from translucent silver
            // to yellow on focus.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.55f)
                    .height(if (isTv) 3.dp else 2.dp)
                    .clip(RoundedCornerShape(100.dp))
                    .background(if (focused) PremiumFocus else PremiumSilver.copy(alpha = 0.35f))
            )
        }
    }
}

/**
 * Square brand mark: a red letter on a dark radial gradient with a red border and a red glow.
 * Callers pick the size, corner radius and font size.
 */
@Composable
private fun PremiumAllaLogo(
    size: Dp,
    cornerRadius: Dp,
    fontSize: TextUnit
) {
    val shape = RoundedCornerShape(cornerRadius)

    Box(
        modifier = Modifier
            .size(size)
            .shadow(
                elevation = 18.dp,
                shape = shape,
                clip = false,
                ambientColor = NetflixRed.copy(alpha = 0.35f),
                spotColor = NetflixRed.copy(alpha = 0.45f)
            )
            .clip(shape)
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
            .border(1.dp, NetflixRed.copy(alpha = 0.58f), shape),
        contentAlignment = Alignment.Center
    ) {
        // Centered by the parent Box's contentAlignment. The negative letter spacing tightens the
        // glyph.
        Text(
            text = "A",
            color = NetflixRed,
            fontSize = fontSize,
            fontWeight = FontWeight.Black,
            letterSpacing = (-1).sp
        )
        // Declared after the letter, so this sheen layer is drawn over it. matchParentSize makes
        // it cover the box without changing the box's measured size.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.16f),
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.34f)
                        )
                    )
                )
        )
    }
}
