package com.zalnovik.app.data.premium

import java.net.URLEncoder

object PremiumApi {
    // Encodes one query value (UTF-8, form style) for the premium backend's URLs.
    fun queryEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}
