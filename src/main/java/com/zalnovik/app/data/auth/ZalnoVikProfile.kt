/*
 * Holds one profile as parsed by Gson, with snake_case JSON keys mapped to properties; isDefault
 * stays an Int rather than a Boolean.
 */
package com.zalnovik.app.data.auth

import com.google.gson.annotations.SerializedName

data class ZalnoVikProfile(
    @SerializedName("public_id")
    val publicId: String,
    val name: String,
    val avatar: String?,
    @SerializedName("profile_type")
    val profileType: String,
    @SerializedName("age_limit")
    val ageLimit: Int,
    @SerializedName("is_default")
    val isDefault: Int
)
