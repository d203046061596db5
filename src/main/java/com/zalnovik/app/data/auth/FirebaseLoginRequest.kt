/*
 * Request body carrying a token, serialized by Gson under id_token.
 */
package com.zalnovik.app.data.auth

import com.google.gson.annotations.SerializedName

data class FirebaseLoginRequest(
    @SerializedName("id_token")
    val idToken: String
)
