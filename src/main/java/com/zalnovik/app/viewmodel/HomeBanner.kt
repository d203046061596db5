/*
 * Banner record holding the same fields as HomeBannerApiItem plus a Movie, so media URLs and movie
 * travel together.
 */
package com.zalnovik.app.viewmodel

import com.zalnovik.app.data.model.Movie

data class HomeBanner(
    val id: Long,
    val movieToken: String,
    val title: String?,
    val videoUrl: String?,
    val landscapeImageUrl: String?,
    val portraitImageUrl: String?,
    val moviePoster: String?,
    val position: Int,
    val movie: Movie
)
