/*
 * Holds one notification; the first four fields use their property names as JSON keys.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class NotificationData(
    val id: Int,
    val title: String,
    val message: String,
    val timestamp: Long,
    @SerializedName("movie_token") val movieToken: String? = null,
    @SerializedName("download_url") val downloadUrl: String? = null
)
