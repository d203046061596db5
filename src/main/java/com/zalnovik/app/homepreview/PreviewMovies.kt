/*
 * Checks movie tokens and links. A token must be 1 to 200 letters, digits, underscores or hyphens,
 * and select keeps a movie only if it has such a token, a non-blank name and an http or https
 * poster.
 */
package com.zalnovik.app.homepreview

import com.zalnovik.app.data.model.Movie
import java.net.URI

internal object PreviewMovies {
    fun validToken(token: String): Boolean =
        token.matches(Regex("[A-Za-z0-9_-]{1,200}"))

    fun tokenFromLink(link: String?): String? = runCatching {
        val uri = URI(link ?: return null)
        val token = uri.path?.removePrefix("/") ?: return null
        token.takeIf {
            uri.scheme == "zalnovik" && uri.rawAuthority == "movie" &&
                uri.query == null && uri.fragment == null && validToken(token)
        }
    }.getOrNull()

    /**
     * Filtering runs before distinctBy, so a bad first copy of a token can't hide a later good
     * one. At most 20 movies are kept, in input order.
     */
    fun select(movies: List<Movie>): List<Movie> = movies
        .asSequence()
        .filter { validToken(it.token) && !it.name.isNullOrBlank() && publicPoster(it.poster) }
        .distinctBy { it.token }
        .take(20)
        .toList()

    private fun publicPoster(value: String?): Boolean = runCatching {
        val uri = URI(value ?: return false)
        uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() &&
            uri.userInfo == null && uri.query == null && uri.fragment == null
    }.getOrDefault(false)
}
