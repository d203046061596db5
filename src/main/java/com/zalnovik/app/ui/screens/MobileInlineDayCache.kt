/*
 * Caches programme lists per alias and date in memory. The mutex runs loads one at a time, so
 * callers waiting on a fetch reuse its result.
 */
package com.zalnovik.app.ui.screens

import com.zalnovik.app.data.premium.PremiumProgram
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MobileInlineDayCache(
    private val fetch: suspend (alias: String, date: String) -> List<PremiumProgram>,
) {
    private val guard = Mutex()
    private val days = linkedMapOf<String, List<PremiumProgram>>()
    suspend fun load(
        alias: String,
        date: String,
        report: (cached: Boolean, count: Int) -> Unit = { _, _ -> },
    ): List<PremiumProgram> = guard.withLock {
        val key = "$alias|$date"
        // A fetch that throws stores nothing, so the next load retries it. Empty lists are cached.
        days[key]?.also { programs -> report(true, programs.size) }
            ?: fetch(alias, date).also {
                days[key] = it
                report(false, it.size)
            }
    }
}
