/*
 * Replaces the host of a URL with an origin read from a remote service, keeping its path and
 * query. resolve uses a stored origin younger than six hours, otherwise asks the service within
 * 2.2 seconds and stores a valid answer with its time. validOrigin checks both stored and fetched
 * values. Without a usable origin the input URL comes back unchanged.
 */
package com.zalnovik.app.data.repository

import android.content.Context
import android.net.Uri
import com.zalnovik.app.data.api.RetrofitClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Colaps adresinin domainini servisten okunan güncel domainle değiştirir;
 * okunan domain altı saat önbellekte tutulur.
 */
object ColapsDomainRepository {
    private const val CACHE_TTL_MS = 6L * 60L * 60L * 1000L

    fun validOrigin(domain: String?): String? {
        if (domain == null) return null
        val url = domain.toHttpUrlOrNull() ?: return null
        val host = url.host

        if (url.scheme != "https" || url.port != 443 ||
            url.username.isNotEmpty() || url.password.isNotEmpty() ||
            url.encodedPath != "/" || url.query != null || url.fragment != null ||
            !host.matches(Regex("(?=.{1,253}$)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}")) ||
            host.endsWith(".localhost") ||
            host.endsWith(".local") || host.endsWith(".internal") ||
            host.endsWith(".lan") || host.endsWith(".test") ||
            host.endsWith(".invalid") || host.endsWith(".example") ||
            host.endsWith(".home") || host.endsWith(".onion")
        ) return null

        return url.toString()
    }

    suspend fun resolve(context: Context, original: String): String {
        val prefs = context.applicationContext
            .getSharedPreferences("colaps_domain", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val savedAt = prefs.getLong("saved_at", 0L)
        val cached = validOrigin(prefs.getString("origin", null))
        // A save time later than now counts as stale, so a clock set backwards forces a fresh
        // request.
        val cacheFresh = cached != null && now >= savedAt && now - savedAt < CACHE_TTL_MS

        val origin = if (cacheFresh && cached != null) {
            cached
        } else {
            val fresh = try {
                withTimeoutOrNull(2_200) {
                    validOrigin(RetrofitClient.colapsDomainService().getColapsDomain().domain)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: return original
            prefs.edit().putString("origin", fresh).putLong("saved_at", now).apply()
            fresh
        }

        val source = Uri.parse(original)
        val current = Uri.parse(origin)
        return source.buildUpon()
            .scheme("https")
            .encodedAuthority(current.encodedAuthority)
            .build()
            .toString()
    }
}
