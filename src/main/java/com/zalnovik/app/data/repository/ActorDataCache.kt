package com.zalnovik.app.data.repository

import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Bounded, time-limited cache; per-key locks make concurrent loads of one key run once. */
class ActorDataCache {
    private data class Value(val data: Any, val at: Long)
    private val values = LinkedHashMap<String, Value>()
    private val locks = Array(32) { Mutex() }

    @Suppress("UNCHECKED_CAST")
    fun <T> peek(key: String): T? = synchronized(values) {
        // Entries at least ten minutes old, or holding a value of a different type, read as
        // missing.
        values[key]?.takeIf { SystemClock.elapsedRealtime() - it.at < 10 * 60_000L }?.data as? T
    }

    suspend fun <T : Any> get(key: String, load: suspend () -> T): T {
        // Masking the sign bit keeps negative hash codes in range; keys sharing a lock wait on
        // each other.
        val lock = locks[(key.hashCode() and Int.MAX_VALUE) % locks.size]
        return lock.withLock {
            @Suppress("UNCHECKED_CAST")
            peek<T>(key)?.let { return@withLock it }

            // If load throws, nothing is cached and the exception reaches the caller.
            val result = load()
            synchronized(values) {
                values[key] = Value(result, SystemClock.elapsedRealtime())
                // Drop the oldest entries once the cache grows past its limit.
                while (values.size > 128) values.remove(values.keys.first())
            }
            result
        }
    }
}
