/*
 * Builds the grid item content for popular movies: each index draws a PopularPremiumMovieCard
 * whose click lambda is remembered per movie and navController and opens the movie route.
 */
package com.zalnovik.app.ui.screens

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie

/**
 * The index must lie within items; only index 0 receives firstFocusRequester, and every other card
 * gets null.
 */
internal fun popularItemContent(
    items: List<Movie>,
    isTv: Boolean,
    firstFocusRequester: FocusRequester,
    navController: NavController
): @Composable LazyGridItemScope.(index: Int) -> Unit = { index ->
                        val movie = items[index]
                        PopularPremiumMovieCard(
                            movie,
                            isTv,
                            if (index == 0) firstFocusRequester else null,
                            remember(movie, navController) {
                                {
                                    // If the token is blank after trimming, navigation is skipped
                                    // and clicking that card does nothing.
                                    val openToken = movie.token.trim()
                                    if (openToken.isNotBlank()) {
                                        // Encoding keeps a token containing slashes inside one
                                        // route segment, and launchSingleTop stops repeated clicks
                                        // from stacking duplicate destinations.
                                        navController.navigate("movie/${Uri.encode(openToken)}") {
                                            launchSingleTop = true
                                        }
                                    }
                                }
                            }
                        )
                    }
