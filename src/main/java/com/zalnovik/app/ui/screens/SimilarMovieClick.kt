/*
 * Click handler that navigates to the route "movie/" followed by the bound movie's token.
 */
package com.zalnovik.app.ui.screens

import androidx.navigation.NavController
import com.zalnovik.app.data.model.Movie

internal class SimilarMovieClick(
    private val navController: NavController,
    private val movie: Movie
) : Function0<Unit> {
    override fun invoke() {
        navController.navigate("movie/${movie.token}")
    }
}
