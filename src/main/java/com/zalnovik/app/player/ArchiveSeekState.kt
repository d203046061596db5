/*
 * Debounces archive seeks. request clamps the target into 0..duration and bumps the revision, and
 * take emits a Command once 300 ms pass with no new request. accepts rejects commands made stale
 * by a later request or reset, and observe clears the target once playback nears it.
 */
package com.zalnovik.app.player

import kotlin.math.abs

internal class ArchiveSeekState {
    internal data class Command(
        val generation: Long,
        val revision: Long,
        val target: Long,
        val count: Int
    )

    private var generation = 0L
    private var revision = 0L
    private var desired: Long? = null
    private var pending = 0
    private var changedAt = 0L
    private var submittedAt: Long? = null
    private var closed = false

    @Synchronized
    fun reset(nextGeneration: Long, release: Boolean = false) {
        generation = nextGeneration
        revision += 1
        desired = null
        pending = 0
        submittedAt = null
        closed = release
    }

    @Synchronized
    fun target(actual: Long): Long = desired ?: actual

    @Synchronized
    fun request(target: Long, duration: Long, now: Long): Boolean {
        if (closed || duration <= 0L) return false
        desired = target.coerceIn(0L, duration)
        revision += 1
        pending++
        changedAt = now
        submittedAt = null
        return true
    }

    @Synchronized
    fun take(now: Long): Command? {
        // A request at 1000 makes take(1200) return null, while take(1300) returns the target with
        // count equal to the number of requests merged since the last take.
        if (closed || pending == 0 || now - changedAt < 300L) return null
        return Command(generation, revision, desired!!, pending).also {
            pending = 0
            submittedAt = now
        }
    }

    @Synchronized
    fun accepts(command: Command): Boolean =
        !closed && command.generation == generation && command.revision == revision

    @Synchronized
    fun observe(actual: Long, now: Long) {
        val submitted = submittedAt ?: return
        if (pending != 0) return
        // The target is cleared when playback lands within 1.5 s of it, or when 8 s pass after
        // submission. Until then, target() keeps reporting it.
        if (abs(actual - (desired ?: actual)) < 1_500L || now - submitted >= 8_000L) {
            desired = null
            submittedAt = null
        }
    }
}
