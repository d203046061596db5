/*
 * User record parsed by Gson; SerializedName maps snake_case JSON keys to these properties.
 */
package com.zalnovik.app.data.auth

import com.google.gson.annotations.SerializedName

/**
 * Only displayName and photoUrl are declared nullable.
 */
data class ZalnoVikUser(
    val id: String,

    @SerializedName("firebase_uid")
    val firebaseUid: String,

    val email: String,

    @SerializedName("email_verified")
    val emailVerified: Boolean,

    @SerializedName("display_name")
    val displayName: String?,

    @SerializedName("photo_url")
    val photoUrl: String?
)
