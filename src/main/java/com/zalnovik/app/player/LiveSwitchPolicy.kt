/*
 * Supplies a 120 ms suspending delay and a filter that drops events from an older generation or
 * another path.
 */
package com.zalnovik.app.player

import kotlinx.coroutines.delay

internal object LiveSwitchPolicy {
    const val SETTLE_MS = 120L

    suspend fun settle() { delay(SETTLE_MS) }

    /**
     * A null actualPath never equals the non-null expectedPath, so it is rejected.
     */
    fun acceptsEvent(
        requestGeneration: Long,
        currentGeneration: Long,
        expectedPath: String,
        actualPath: String?,
    ): Boolean = requestGeneration == currentGeneration && actualPath == expectedPath
}
