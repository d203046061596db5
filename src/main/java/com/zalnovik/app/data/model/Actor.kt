/*
 * Holds an actor record whose snake_case JSON keys map through Gson annotations, and derives two
 * values from it: a display name that prefers a Russian form, and an absolute photo URL built only
 * from a strictly shaped path.
 */
package com.zalnovik.app.data.model

import com.google.gson.annotations.SerializedName

data class Actor(
    val id: String,
    val name: String,
    val photo: String? = null,
    val biography: String? = null,
    val roles: List<String> = emptyList(), // Actor roles
    
    // Team-related fields
    @SerializedName("team_role") val teamRole: String? = null, // Role in team
    
    // Localized name fields
    @SerializedName("name_ru") val nameRu: String? = null,
    @SerializedName("name_en") val nameEn: String? = null
)

/**
 * Order of choice: a non-blank nameRu, then name if it holds a Cyrillic letter, then a non-blank
 * nameEn, then name as it is.
 */
val Actor.mobileDisplayName: String
    get() = nameRu?.takeIf { it.isNotBlank() }
        ?: name.takeIf { value -> value.any { it in 'А'..'я' || it == 'Ё' || it == 'ё' } }
        ?: nameEn?.takeIf { it.isNotBlank() }
        ?: name

fun actorPhotoUrl(origin: String, photo: String?): String? {
    // Only a path of exactly /actor-photos/, 64 lowercase hex characters and a jpg or webp
    // extension gets through.
    if (photo == null || !photo.matches(Regex("/actor-photos/[a-f0-9]{64}\\.(jpg|webp)"))) return null
    return runCatching {
        val base = java.net.URI(origin)
        // An origin with another scheme, no host or user info makes require throw, which
        // runCatching turns into null; only scheme, host and port of origin are kept.
        require(base.scheme in listOf("https", "http") && base.host != null && base.userInfo == null)
        java.net.URI(base.scheme, null, base.host, base.port, photo, null, null).toString()
    }.getOrNull()
}
