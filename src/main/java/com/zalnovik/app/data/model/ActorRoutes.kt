/*
 * Builds navigation route strings for actor and movie screens, and rejects malformed actor ids
 * before building.
 */
package com.zalnovik.app.data.model

import java.net.URLEncoder

object ActorRoutes {
    const val pattern = "actor/{id}"
    fun isValidId(id: String) = id.matches(Regex("(tmdb|legacy)-[1-9][0-9]{0,9}"))
    fun actor(id: String): String { require(isValidId(id)); return "actor/$id" }
    /**
     * Spaces become %20 rather than +, e.g. token "a b" yields "movie/a%20b".
     */
    fun movie(token: String): String = "movie/" + URLEncoder.encode(token, "UTF-8").replace("+", "%20")
}
