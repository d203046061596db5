/*
 * Turns new-episode records into preview movies. sourceMovies sorts them with the most recently
 * updated first and adds a season and episode subtitle, and movies then filters and caps that list
 * through PreviewMovies.select.
 */
package com.zalnovik.app.homepreview

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode

internal object PreviewEpisodes {
    fun movies(episodes: List<NewEpisode>): List<Movie> =
        PreviewMovies.select(sourceMovies(episodes))

    /**
     * A season or episode number of 0 or less is left out. Season 2 with episode 0 gives only the
     * season part, and with both left out the subtitle is null.
     */
    fun sourceMovies(episodes: List<NewEpisode>): List<Movie> = episodes
        .sortedByDescending { it.lastUpdate }
        .map { episode ->
            val subtitle = listOfNotNull(
                episode.lastSeason.takeIf { it > 0 }?.let { "Сезон $it" },
                episode.lastEpisode.takeIf { it > 0 }?.let { "Серия $it" }
            ).joinToString(" · ").ifEmpty { null }
            Movie(
                episode.movieId,
                episode.movieToken,
                episode.movieName,
                null,
                null,
                episode.moviePoster,
                null,
                null,
                subtitle
            )
        }
}
