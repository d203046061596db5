/*
 * Banner record without a Movie; HomeBanner repeats these fields and adds the Movie.
 */
package com.zalnovik.app.viewmodel

data class HomeBannerApiItem(
    val id: Long,
    val movieToken: String,
    val title: String?,
    val videoUrl: String?,
    val landscapeImageUrl: String?,
    val portraitImageUrl: String?,
    val moviePoster: String?,
    val position: Int
)
