/*
 * Groups the lists of new movies, new episodes, per-category movies, popular movies, banners and
 * string tokens into one immutable value.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode

/**
 * Every field defaults to an empty list, so HomeContent() needs no arguments, and copy() can
 * replace one list while keeping the rest.
 */
data class HomeContent(
    val newMovies: List<Movie> = emptyList(),
    val newEpisodes: List<NewEpisode> = emptyList(),
    val movieCategory: List<Movie> = emptyList(),
    val serialCategory: List<Movie> = emptyList(),
    val cartoonCategory: List<Movie> = emptyList(),
    val animeCategory: List<Movie> = emptyList(),
    val animeSerialCategory: List<Movie> = emptyList(),
    val tvShowCategory: List<Movie> = emptyList(),
    val popularMovies: List<Movie> = emptyList(),
    val homeBanners: List<HomeBanner> = emptyList(),
    val popularTokens: List<String> = emptyList(),
)
