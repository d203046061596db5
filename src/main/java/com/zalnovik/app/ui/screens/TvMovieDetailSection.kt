package com.zalnovik.app.ui.screens

/**
 * Sections of the movie detail screen, in declaration order.
 */
private enum class TvMovieDetailSection { INFO, SEASONS, EPISODES, TEAM, COMMENTS, SIMILAR }
