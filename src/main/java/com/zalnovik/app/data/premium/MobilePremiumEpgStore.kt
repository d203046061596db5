package com.zalnovik.app.data.premium

fun CurrentEpgSnapshot.now(clock: Long = System.currentTimeMillis()): PremiumEpgNow? {
    val current = currentProgram ?: return null
    // Percent elapsed, clamped to 0..100; e.g. 15 min into a 60 min slot gives 25. A zero or
    // negative span gives 0.
    val progress = if (current.endTimeMs > current.startTimeMs) {
        ((clock - current.startTimeMs) * 100L / (current.endTimeMs - current.startTimeMs))
            .coerceIn(0L, 100L).toInt()
    } else 0
    return PremiumEpgNow(
        current.date,
        current.dateTo,
        current.startEpochSec,
        current.endEpochSec,
        progress,
        current.durationSec,
        current.title,
        current.description,
        null
    )
}
