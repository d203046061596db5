/*
 * Click callback that navigates to the movie route built from the item's token.
 */
package com.zalnovik.app.ui.screens

import androidx.navigation.NavController

private class NavigateToMovieAction(
    private val navController: NavController,
    private val item: RatedMovieUi,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("movie/${item.movie.token}")
    }
}
