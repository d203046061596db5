/*
 * Builds a category movie screen in Compose: an optional filter bar, an optional header line, and
 * then a loading view, an empty view or a paged movie grid. The content function receives many
 * State holders, unwraps them through small helper functions and sends filter actions to the view
 * model. Before each filter change it sets the loading and reset flags, and afterwards it scrolls
 * the grid back to the top. The grid builder adds one card per movie, and a tap on a card
 * navigates to the details route using the encoded id, or an encoded JSON payload when the id is
 * blank. Below the cards it adds a pagination row driven by the view model's page values.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.zalnovik.app.data.model.FilterParams
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.ui.components.CatalogFiltersBar
import com.zalnovik.app.viewmodel.CategoryMoviesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The choice between the loading, empty and grid views reads moviesState, while the grid cells are
 * built from the plain movies list. Callers therefore decide which list is shown, separately from
 * which view is chosen.
 */
@Composable
private fun categoryMoviesScreenContent(
    showFilters: Boolean,
    isCompact: Boolean,
    model: CategoryMoviesViewModel,
    scope: CoroutineScope,
    gridState: LazyGridState,
    filterParamsState: State<FilterParams>,
    yearOptionsState: State<List<Int>>,
    countriesState: State<List<String>>,
    genresState: State<List<String>>,
    hasFiltersState: State<Boolean>,
    searchQueryState: State<String>,
    loadingFlag: MutableState<Boolean>,
    resetFlag: MutableState<Boolean>,
    headerTextState: State<String?>,
    columns: Int,
    itemSpacing: Dp,
    sidePadding: Dp,
    movies: List<Movie>,
    query: String,
    navController: NavController,
    pagingActiveState: State<Boolean>,
    isLoadingState: State<Boolean>,
    moviesState: State<List<Movie>>,
    gridReadyFlag: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
    Box(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // The background is the first child of the Box, so it is drawn beneath the column that
        // follows.
        PremiumCategoryBackground()

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (showFilters) {
                val params = filterParamsValue(filterParamsState)
                val yAll = yearOptionsValue(yearOptionsState)
                val cAll = selectedCountries(countriesState)
                val gAll = selectedGenres(genresState)
                val hasFilters = hasFiltersValue(hasFiltersState)
                val queryLabel = searchQueryValue(searchQueryState)
                // Both callbacks keep the same order: set loading to true and reset to false, hand
                // the change to the model, then launch scrollToItem(0) in the given scope. The
                // scope is needed because scrolling is a suspend call and cannot run directly in a
                // click lambda.
                CatalogFiltersBar(
                    filterParams = params,
                    yearOptions = yAll,
                    countryOptions = cAll,
                    genreOptions = gAll,
                    hasActiveFilters = hasFilters,
                    queryLabel = queryLabel,
                    isCompact = isCompact,
                    onApply = { filters ->
                        setLoadingFlag(loadingFlag, true)
                        setResetFlag(resetFlag, false)
                        model.updateFilters(filters)
                        scope.launch { gridState.scrollToItem(0) }
                    },
                    onClear = {
                        setLoadingFlag(loadingFlag, true)
                        setResetFlag(resetFlag, false)
                        model.clearFilters()
                        scope.launch { gridState.scrollToItem(0) }
                    }
                )
            }

            val headerText = headerTextValue(headerTextState)
            if (headerText != null) {
                Text(
                    text = headerText,
                    modifier = Modifier.padding(14.dp),
                    color = Color.White
                )
            }

            // weight(1f) gives this box whatever height is left after the filter bar and header,
            // so the grid scrolls inside that space rather than pushing the layout.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // The order of the branches matters. The loading view appears only while loading
                // with no movies, so a reload over an existing list keeps the grid on screen. The
                // empty view appears only when the list is empty and not loading.
                when {
                    (isLoadingValue(isLoadingState) && moviesValue(moviesState).isEmpty()) -> {
                        PremiumCategoryLoading(isCompact)
                    }

                    (moviesValue(moviesState).isEmpty()) -> {
                        PremiumCategoryEmpty(isCompact)
                    }

                    else -> {
                        // Spacing is the same on both axes. Compact mode adds more top and bottom
                        // padding (18dp and 80dp against 12dp and 60dp), leaving room for the
                        // pagination row at the end.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier.fillMaxSize(),
                            state = gridState,
                            contentPadding = PaddingValues(
                                start = sidePadding,
                                top = if (isCompact) 18.dp else 12.dp,
                                end = sidePadding,
                                bottom = if (isCompact) 80.dp else 60.dp
                            ),
                            verticalArrangement = Arrangement.spacedBy(itemSpacing),
                            horizontalArrangement = Arrangement.spacedBy(itemSpacing)
                        ) {
                            // Passing this, the LazyGridScope receiver, lets the non-composable
                            // helper register items in this grid.
                            movieGridContent(
                                movies = movies,
                                query = query,
                                gridState = gridState,
                                model = model,
                                navController = navController,
                                isCompact = isCompact,
                                gridReady = gridReadyFlag,
                                pagingActive = pagingActiveState,
                                gridScope = this
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Runs inside the grid's content lambda, so it only declares items and draws nothing itself.
 */
private fun movieGridContent(
    movies: List<Movie>,
    query: String,
    gridState: LazyGridState,
    model: CategoryMoviesViewModel,
    navController: NavController,
    isCompact: Boolean,
    gridReady: MutableState<Boolean>,
    pagingActive: State<Boolean>,
    gridScope: androidx.compose.foundation.lazy.grid.LazyGridScope
) {
    // The key is the movie id, or the index as text when the id is blank. For example, a blank-id
    // movie at index 4 gets the key "4".
    gridScope.items(movies.size, key = { index -> movies[index].id.ifBlank { index.toString() } }) { index ->
        val movie = movies[index]
        MovieCard(
            movie = movie,
            baseUrl = query,
            modifier = Modifier,
            isPagingActive = pagingActive.value,
            onClick = { picked ->
                model.openMovieDetails(picked)
                val id = picked.id.trim()
                if (id.isNotEmpty()) {
                    // URLEncoder uses form encoding, which turns spaces into "+". Replacing "+"
                    // with "%20" keeps them as spaces in a path segment: "a b" becomes "a+b" and
                    // then "a%20b". A literal plus is already encoded as "%2B", so the replace
                    // leaves it alone.
                    val encodedId = java.net.URLEncoder.encode(id, "UTF-8")
                        .replace("+", "%20")
                    navController.navigate(Routes.Detalle.route("id/$encodedId"))
                } else {
                    // With no usable id, the whole movie is serialized with toJsonString and
                    // encoded the same way, then sent under the payload prefix instead of id.
                    val payload = java.net.URLEncoder.encode(toJsonString(picked), "UTF-8")
                        .replace("+", "%20")
                    navController.navigate(Routes.Detalle.route("payload/$payload"))
                }
            }
        )
    }

    // The pagination row is added only when at least one card was added.
    if (movies.isEmpty()) return

    // Declared after the cards, so the pagination row comes after the last movie.
    gridScope.item {
        Box(modifier = Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 18.dp)) {
            // Next and previous compute the target from the current page, so Next on page 3 calls
            // goToPageIndex(4). Paging rules are left to the view model and to the hasNext and
            // hasPrevious values passed to the control.
            ZalnovikPaginationControls(
                page = model.currentPageValue,
                totalPages = model.totalPagesValue,
                hasNext = model.hasNextPageValue,
                hasPrevious = model.hasPreviousPageValue,
                pageWindow = model.pageWindow,
                isLoading = isLoadingValue(model.isLoading()),
                onOpen = { page ->
                    model.goToPageIndex(page)
                },
                onNext = {
                    model.goToPageIndex(model.currentPageValue + 1)
                },
                onPrevious = {
                    model.goToPageIndex(model.currentPageValue - 1)
                },
                isCompact = isCompact
            )
        }
    }
}
