/*
 * Caches programme lists in memory under "alias|date" keys. It stores only dates that compare as
 * strings before today's ISO date, so today and later dates are never cached.
 */
package com.zalnovik.app.player

import com.zalnovik.app.data.premium.PremiumProgram
import java.time.LocalDate

class ArchiveSessionCache {
    private val days = mutableMapOf<String, List<PremiumProgram>>()

    fun get(alias: String, date: String): List<PremiumProgram>? =
        days["$alias|$date"]

    fun put(alias: String, date: String, programs: List<PremiumProgram>) {
        val today = LocalDate.now().toString()
        if (date < today) days["$alias|$date"] = programs
    }
}
