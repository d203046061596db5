/*
 * Describes one translation by id and name, with an iframe string that may be null.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class Translation(
    @SerializedName("translation_id") val translationId: Int,
    @SerializedName("name") val name: String,
    @SerializedName("iframe") val iframe: String?
)
