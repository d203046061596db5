/*
 * Navigates to a movie route built from an episode's token when the card is clicked; blank tokens
 * do nothing.
 */
package com.zalnovik.app.ui.screens

import android.net.Uri
import androidx.navigation.NavController
import com.zalnovik.app.data.model.NewEpisode

internal class NewEpisodeNavigateAction(
    private val episode: NewEpisode,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        // Trimming first makes whitespace-only tokens count as blank, and Uri.encode escapes
        // characters such as '/', so the token stays a single route segment.
        episode.movieToken.trim().takeIf { it.isNotBlank() }?.let { token ->
            navController.navigate("movie/" + Uri.encode(token))
        }
    }
}
