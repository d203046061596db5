/*
 * Caches one fetched value per alias until a per-value expiry, refetching once it passes. A
 * per-alias mutex serializes loads of the same alias, so concurrent callers wait and reuse the
 * first result, while a shared semaphore caps simultaneous fetches across aliases.
 */
package com.zalnovik.app.data.premium

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.ranges.coerceIn

class MobileCurrentCache<T>(
    concurrency: Int = 6,
    private val clock: () -> Long = System::currentTimeMillis,
    private val ttl: (T) -> Long = { 180_000L },
    private val fetch: suspend (String) -> T
) {
    private val permits = Semaphore(concurrency)
    private val entries = ConcurrentHashMap<String, Pair<Long, T>>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    suspend fun load(alias: String): T {
        val lock = locks.getOrPut(alias) { Mutex() }
        lock.withLock {
            // Expiry is exclusive: when clock() equals expiryMs, the entry is fetched again.
            entries[alias]?.let { (expiryMs, cachedValue) ->
                if (clock() < expiryMs) return cachedValue
            }

            return permits.withPermit {
                val value = fetch(alias)
                // A caller cancelled during the fetch throws here, so that value is never cached.
                currentCoroutineContext().ensureActive()
                // Clamp the per-value TTL to between 15 seconds and 3 minutes.
                val ttlMs = ttl(value).coerceIn(15_000L, 180_000L)
                entries[alias] = (clock() + ttlMs) to value
                value
            }
        }
    }
}
