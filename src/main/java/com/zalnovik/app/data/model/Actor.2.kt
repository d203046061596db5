package com.zalnovik.app.data.model

/**
 * Prefers nameRu, then name if it holds any Cyrillic letter, then nameEn, else name unchanged.
 */
val Actor.mobileDisplayName: String
    get() = nameRu?.takeIf { it.isNotBlank() }
        ?: name.takeIf { value -> value.any { it in 'А'..'я' || it == 'Ё' || it == 'ё' } }
        ?: nameEn?.takeIf { it.isNotBlank() }
        ?: name

fun actorPhotoUrl(origin: String, photo: String?): String? {
    // Only a hashed jpg or webp path is accepted, so any other photo value yields null.
    if (photo == null || !photo.matches(Regex("/actor-photos/[a-f0-9]{64}\\.(jpg|webp)"))) return null
    return runCatching {
        val base = java.net.URI(origin)
        // Only http or https origins with a host and no user info are used; otherwise the URL is
        // null.
        require(base.scheme in listOf("https", "http") && base.host != null && base.userInfo == null)
        java.net.URI(base.scheme, null, base.host, base.port, photo, null, null).toString()
    }.getOrNull()
}
