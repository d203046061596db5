/*
 * Builds the category movie grid for focus-driven navigation: the grid content, a filter-change
 * handler and a focus-highlighted top icon button. Grid cards save the first visible index in the
 * view model, close the filters overlay and open the movie's detail route. A filter change resets
 * the saved position to 0, hands the new filters to the view model and scrolls the grid to the
 * top. The caller owns the filter and loading flags and passes them in as Compose state objects
 * that these functions read or write.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.theme.NetflixRed
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Highlight colour for a focused icon button's border, tint and glow.
 */
private val PremiumFocus = Color(0xFFFFD54F)
/**
 * Same colour at 20% alpha, used as the focused button's fill.
 */
private val PremiumFocusSoft = PremiumFocus.copy(alpha = 0.2f)

/**
 * Adds one card per movie and, while more pages load, a full-width spinner row after the cards.
 */
private fun LazyGridScope.categoryMoviesGridContent(
    movies: List<Movie>,
    categorySlug: String,
    gridState: LazyGridState,
    viewModel: CategoryMoviesViewModel,
    navController: NavController,
    compact: Boolean,
    showFilters: MutableState<Boolean>,
    loadingMore: State<Boolean>
) {
    // Keys come from categoryMovieGridKey using the slug, movie and index. Only index 0 gets the
    // view model's firstItemFocusRequester; every other card gets a new FocusRequester on each
    // composition.
    itemsIndexed(
        items = movies,
        key = { index, movie -> categoryMovieGridKey(categorySlug, movie, index) }
    ) { index, movie ->
        MovieCard(
            movie = movie,
            compact = compact,
            onClick = {
                viewModel.saveScrollPosition(gridState.firstVisibleItemIndex)
                showFilters.value = false
                navController.navigate(Screen.Detail.createRoute(movie.id)) {
                    // With launchSingleTop, a second click while the detail screen is already on
                    // top does not stack another copy.
                    launchSingleTop = true
                }
            },
            isFavorite = false,
            modifier = Modifier.focusRequester(if (index == 0) viewModel.firstItemFocusRequester else FocusRequester())
        )
    }
    // The flag is read while the grid content is built, so the spinner row is added or removed as
    // soon as the flag changes.
    if (loadingMore.value) {
        // A span of maxLineSpan gives the spinner the whole row at any column count. Its fixed key
        // must differ from every movie key.
        item(key = "loading_more", span = { GridItemSpan(maxLineSpan) }) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // The spinner is larger in compact mode, 42dp against 34dp.
                CircularProgressIndicator(
                    modifier = Modifier.size(if (compact) 42.dp else 34.dp),
                    color = NetflixRed,
                    strokeWidth = 3.dp
                )
            }
        }
    }
}

/**
 * Saving 0 before updateFilters means a later restore returns to the top of the new results, not
 * the old index.
 */
private fun onFilterChanged(
    viewModel: CategoryMoviesViewModel,
    scope: CoroutineScope,
    isFiltering: MutableState<Boolean>,
    showFilters: MutableState<Boolean>,
    gridState: LazyGridState,
    showFilterPanel: MutableState<Boolean>,
    newFilters: FilterParams
) {
    isFiltering.value = true
    showFilters.value = false
    viewModel.saveScrollPosition(0)
    viewModel.updateFilters(newFilters)
    // scrollToItem is a suspend call, so it runs in the given scope. The panel is hidden without
    // waiting for the scroll to finish.
    scope.launch { gridState.scrollToItem(0) }
    showFilterPanel.value = false
}

@Composable
private fun PremiumTopIconButton(
    icon: ImageVector,
    contentDescription: String,
    compact: Boolean,
    onClick: () -> Unit
) {
    // Focus state drives the scale, shadow, fill, border and icon tint. Focus held by a child also
    // counts, through the hasFocus check.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    // The button grows only when it is both focused and compact, for example to 46dp × 1.06 ≈
    // 48.8dp.
    val scale = if (focused && compact) 1.06f else 1f
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .size(if (compact) 46.dp else 40.dp)
            .scale(scale)
            .shadow(
                elevation = if (focused) 16.dp else 0.dp,
                shape = shape,
                ambientColor = PremiumFocus.copy(alpha = if (focused) 0.35f else 0f),
                spotColor = PremiumFocus.copy(alpha = if (focused) 0.48f else 0f)
            )
            .clip(shape)
            .background(if (focused) PremiumFocusSoft else Color.White.copy(alpha = 0.055f))
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) PremiumFocus else Color.White.copy(alpha = 0.10f),
                shape = shape
            )
            .onFocusChanged { focused = it.isFocused || it.hasFocus }
            .focusable()
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            modifier = Modifier.size(if (compact) 26.dp else 22.dp),
            tint = if (focused) PremiumFocus else Color.White
        )
    }
}
