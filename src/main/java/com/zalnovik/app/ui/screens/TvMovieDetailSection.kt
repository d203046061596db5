/*
 * Enumerates six TV movie detail sections; ordinals follow declaration order.
 */
package com.zalnovik.app.ui.screens

internal enum class TvMovieDetailSection { INFO, SEASONS, EPISODES, TEAM, COMMENTS, SIMILAR }
