/*
 * Keeps an observable in-memory map from channel alias to a current/next EPG snapshot, plus a
 * cache of whole-day schedules. refresh() shares a running request per alias, serves unexpired
 * snapshots from memory, and otherwise starts a timed fetch whose outcome is published as READY or
 * ERROR; load(), loadCurrentPrograms() and prefetch() build on it. A six-permit Semaphore is
 * shared by these fetches and by loadEpgDay(), so at most six fetches of either kind run at once.
 * After each successful refresh, snapshots that have a current program are written to an optional
 * Properties file, which is read back once at construction.
 */
package com.zalnovik.app.data.premium

import java.io.File
import java.util.Properties
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

/**
 * Computes the percent elapsed of the current program; e.g. start 1 000 ms, end 3 000 ms and clock
 * 2 000 ms give 1 000*100/2 000 = 50. A clock before the start clamps to 0, one after the end
 * clamps to 100, and a zero or negative span gives 0.
 */
fun CurrentEpgSnapshot.now(clock: Long = System.currentTimeMillis()): PremiumEpgNow? {
    val current = currentProgram ?: return null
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

/**
 * The clock and both fetchers are injected, so timing and network behaviour can be swapped;
 * without a disk file nothing is restored or persisted.
 */
internal class MobilePremiumEpgStore(
    private val scope: CoroutineScope,
    private val disk: File? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val fetch: suspend (String) -> List<PremiumProgram> = ::loadMobileCurrentEpg,
    private val fetchDay: suspend (String, String) -> List<PremiumProgram> = { alias, date ->
        PremiumTvRepository.loadEpgDay(alias, date)
    },
    private val log: (String) -> Unit = {},
    private val requestTimeoutMs: Long = 12_000,
    hydrateDisk: (suspend () -> Unit)? = null,
) {
    // Only ever replaced by a new map, in publish() and hydrate(), and never mutated in place.
    private val values = MutableStateFlow<Map<String, CurrentEpgSnapshot>>(emptyMap())
    val snapshots: StateFlow<Map<String, CurrentEpgSnapshot>> = values.asStateFlow()
    // Retained schedules per alias, kept for legacy callers.
    private val schedules = java.util.concurrent.ConcurrentHashMap<String, List<PremiumProgram>>()
    // In-flight refresh jobs per alias; read and written only while holding the store's monitor.
    private val active = linkedMapOf<String, Deferred<Unit>>()
    private val permits = Semaphore(6)
    private val diskMutex = Mutex()
    // Day schedules keyed "alias|date", each paired with the clock value at which it was stored;
    // guarded by synchronizing on the map itself.
    private val days = linkedMapOf<String, Pair<Long, List<PremiumProgram>>>()
    // One Mutex per day key, so two loads of the same day never fetch in parallel.
    private val dayLocks = linkedMapOf<String, Mutex>()
    // Restores the last-known snapshots (from disk or a custom hydrator) in the background.
    private val hydrated: Job = scope.launch {
        if (hydrateDisk != null) hydrateDisk() else hydrate()
    }

    // Sanitized alias used in log lines: anything other than letters, digits, _, . and - becomes
    // _, capped at 100 chars.
    private fun atom(alias: String): String = alias
        .replace(Regex("[^a-zA-Z0-9_.-]"), "_")
        .take(100)

    // May return a LOADING placeholder, or an ERROR snapshot that still carries older programs.
    fun peek(alias: String): CurrentEpgSnapshot? = values.value[alias]

    @Synchronized
    fun refresh(alias: String): Deferred<Unit> {
        // Callers arriving while a refresh runs share its Deferred instead of starting another.
        active[alias]?.let { existing ->
            log("dedup-hit alias=${atom(alias)}")
            return existing
        }
        val current = peek(alias)
        // ERROR snapshots also count as hits, so a failed alias is not retried until its 30 s
        // window ends.
        if (current != null && current.state != CurrentEpgState.LOADING && clock() < current.validUntil) {
            log("memory-hit alias=${atom(alias)}")
            return CompletableDeferred(Unit)
        }
        log("request-enqueue alias=${atom(alias)} store=${System.identityHashCode(this)} scopeActive=${scope.isActive}")
        if (current?.currentProgram == null) {
            // Only rows without a current program are marked LOADING; last-known data stays visible.
            publish(alias, CurrentEpgSnapshot(null, null, clock(), 0, CurrentEpgState.LOADING))
        }
        // Started lazily so the job is registered in `active` and has its completion handler first.
        val job = scope.async(start = CoroutineStart.LAZY) {
            var worker: Deferred<Result<List<PremiumProgram>>>? = null
            try {
                // The worker runs in the store's scope, so the timeout only stops waiting for it;
                // a timed-out worker is cancelled explicitly below.
                val result = kotlinx.coroutines.withTimeoutOrNull(requestTimeoutMs) {
                    // Each refresh starts its own worker, which holds a permit while fetching.
                    val workerRef = scope.async {
                        permits.acquire()
                        try {
                            log("request-start alias=${atom(alias)}")
                            runCatching { fetch(alias) }
                        } finally {
                            permits.release()
                        }
                    }
                    worker = workerRef
                    workerRef.await().getOrThrow()
                }
                // Epoch seconds are multiplied by 1000 to compare with the millisecond clock. E.g.
                // at now = 10 000 000 ms, with programs ending at 9 600 s, spanning 9 600–10 200 s
                // and starting at 10 200 s, current is the second and next the third; if nothing
                // spans now, the earliest future start becomes current.
                result?.let { programs ->
                    val now = clock()
                    // Only current and next are retained for legacy callers.
                    val current = programs.firstOrNull { it.startEpochSec * 1000 <= now && it.endEpochSec * 1000 > now }
                        ?: programs.filter { it.startEpochSec * 1000 > now }.minByOrNull { it.startEpochSec }
                    // The next program is the first in list order starting after the current one;
                    // with no current program the threshold is the present time, so a program that
                    // has already ended is never picked.
                    val next = programs.firstOrNull { it.startEpochSec * 1000 > (current?.startEpochSec?.times(1000) ?: now) }
                    schedules[alias] = listOfNotNull(current, next)
                    // A READY snapshot is served from memory for 180 000 ms (three minutes) after
                    // the fetch.
                    publish(alias, CurrentEpgSnapshot(current, next, now, now + 180_000, CurrentEpgState.READY))
                    // Persisting runs as its own coroutine, so disk I/O does not delay completion
                    // of this refresh.
                    scope.launch { persist() }
                    log("request-success alias=${atom(alias)}")
                } ?: run {
                    worker?.cancel("request timeout")
                    failure(alias, "timeout")
                }
            } catch (exception: CancellationException) {
                // Cancellation propagates; the completion handler then turns any leftover LOADING
                // placeholder into ERROR.
                throw exception
            } catch (exception: Exception) {
                // Fetch exceptions arrive here through getOrThrow. The logged reason is the
                // exception class's simple name, or "error" when that name is blank, as for
                // anonymous classes.
                failure(alias, exception.javaClass.simpleName.ifBlank { "error" })
            }
        }
        active[alias] = job
        job.invokeOnCompletion { synchronized(this) {
            // Only this job's own registration is removed, never a later job stored under the same
            // alias.
            if (active[alias] !== job) return@invokeOnCompletion
            active.remove(alias)
            // A refresh that ended without a result (e.g. cancelled) must not leave the row LOADING.
            if (peek(alias)?.state == CurrentEpgState.LOADING) failure(alias, "cancelled")
        } }
        job.start()
        return job
    }

    // Keeps the previous programs so the row does not blank out, keeps its fetchedAt (or now if
    // there was none), and marks it ERROR for 30 000 ms, after which refresh() fetches again.
    private fun failure(alias: String, reason: String) {
        val current = peek(alias)
        val now = clock()
        publish(
            alias,
            CurrentEpgSnapshot(current?.currentProgram, current?.nextProgram, current?.fetchedAt ?: now, now + 30_000, CurrentEpgState.ERROR),
        )
        log("request-error alias=${atom(alias)} reason=$reason")
    }

    // Read-modify-write under the store's monitor, so concurrent publishes from workers cannot
    // drop each other's entries.
    @Synchronized private fun publish(alias: String, snapshot: CurrentEpgSnapshot) {
        values.value = values.value + (alias to snapshot)
        log("store-update alias=${atom(alias)} state=${snapshot.state}")
    }

    // Failures are published rather than thrown, so the result after awaiting can be an ERROR
    // snapshot.
    suspend fun load(alias: String): CurrentEpgSnapshot? {
        refresh(alias).await()
        return peek(alias)
    }

    // Falls back to the snapshot's current/next program when no schedule was retained.
    suspend fun loadCurrentPrograms(alias: String): List<PremiumProgram> {
        load(alias)
        return schedules[alias] ?: listOfNotNull(peek(alias)?.currentProgram, peek(alias)?.nextProgram)
    }

    // Returns at once. In the background, the first 30 distinct visible aliases are refreshed
    // together; once all finish, up to 16 distinct nearby aliases not already visible are
    // refreshed two at a time, e.g. 20 nearby give 16, in 8 pairs. An empty visible list skips the
    // nearby ones too.
    fun prefetch(visible: List<String>, nearby: List<String> = emptyList()) {
        val primary = visible.distinct().take(30)
        if (primary.isEmpty()) return
        log("visible-prefetch count=${primary.size}")
        scope.launch {
            primary.map { refresh(it) }.awaitAll()
            nearby.distinct().filterNot(primary::contains).take(16).chunked(2).forEach { group ->
                group.map { refresh(it) }.awaitAll()
            }
        }
    }

    // Per-(alias,date) day cache: past days never expire, other days are refetched after 60s.
    // Loads of the same day are serialized via dayLocks; the shared permits bound concurrency.
    fun cachedDay(alias: String, date: String): List<PremiumProgram>? =
        synchronized(days) { days["$alias|$date"]?.second }

    suspend fun loadEpgDay(
        alias: String,
        date: String,
        report: (fromCache: Boolean, programs: Int) -> Unit = { _, _ -> },
    ): List<PremiumProgram> {
        val key = "$alias|$date"
        // getOrPut under the map's monitor gives every caller for one key the same Mutex.
        val lock = synchronized(dayLocks) { dayLocks.getOrPut(key) { Mutex() } }
        lock.withLock {
            val cached = synchronized(days) { days[key] }
            // A past day can no longer change; the 60s TTL only applies to other days.
            val immutable = java.time.LocalDate.parse(date) < java.time.LocalDate.now()
            // E.g. today's schedule stored 45 s ago comes from cache, while one stored 61 s ago is
            // fetched again; yesterday's is reused at any age. date must be ISO yyyy-MM-dd, or
            // LocalDate.parse throws before any fetch.
            if (cached != null && (immutable || clock() - cached.first < 60_000)) {
                report(/* fromCache = */ true, cached.second.size)
                return cached.second
            }
            return try {
                // The permit is released as soon as the fetch ends, before caching, so waiting on
                // the day lock never holds a permit.
                permits.acquire()
                val fresh = try {
                    fetchDay(alias, date)
                } finally {
                    permits.release()
                }
                synchronized(days) { days[key] = clock() to fresh }
                report(/* fromCache = */ false, fresh.size)
                fresh
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // When the fetch fails, a stale cached day is returned instead; with nothing
                // cached, the exception reaches the caller.
                cached?.second ?: throw exception
            }
        }
    }

    private suspend fun hydrate() {
        // Reads indexed keys: count, then N.alias, N.savedAt and title/start/end for N.current and
        // N.next. A missing file or any read or parse failure restores nothing instead of failing.
        withContext(Dispatchers.IO) {
            val started = clock()
            val restored = runCatching {
                val props = Properties().also { properties ->
                    disk?.takeIf { it.exists() }?.inputStream()?.use(properties::load)
                }
                // count is clamped to 0..2000, the same cap persist() writes with; entries without
                // an alias are skipped.
                val count = props.getProperty("count")?.toIntOrNull() ?: 0
                (0 until count.coerceIn(0, 2000)).mapNotNull { index ->
                    val alias = props.getProperty("$index.alias") ?: return@mapNotNull null
                    val savedAt = props.getProperty("$index.savedAt")?.toLongOrNull() ?: 0
                    val current = readProgram(props, index, alias, "current")
                    // A restored value stays valid until its program ends, at most three minutes after saving.
                    val stale = current == null || current.endTimeMs <= savedAt
                    // E.g. savedAt 1 000 000 ms with the program ending at 1 060 000 gives
                    // validUntil 1 060 000, while an end at 2 000 000 gives 1 180 000.
                    val validUntil = if (stale) savedAt + 180_000 else minOf(current.endTimeMs, savedAt + 180_000)
                    log("disk-hit alias=${atom(alias)} stale=${clock() >= validUntil}")
                    alias to CurrentEpgSnapshot(current, readProgram(props, index, alias, "next"), savedAt, validUntil, CurrentEpgState.READY)
                }.toMap()
            }.getOrDefault(emptyMap())
            // Entries published meanwhile win, except LOADING placeholders without a program,
            // which take the restored snapshot.
            synchronized(this@MobilePremiumEpgStore) {
                val existing = values.value
                val merged = existing.mapValues { (alias, snapshot) ->
                    if (snapshot.currentProgram == null && snapshot.state == CurrentEpgState.LOADING) {
                        restored[alias] ?: snapshot
                    } else {
                        snapshot
                    }
                }
                // In restored + merged the right-hand map wins, so aliases found only on disk are
                // added and live entries keep their values.
                values.value = restored + merged
            }
            log("hydrate-disk count=${restored.size} elapsedMs=${clock() - started}")
        }
    }

    // Only the title and the start and end seconds are stored, so the other fields come back empty
    // or zero; a missing title means no program for that role.
    private fun readProgram(properties: Properties, index: Int, alias: String, role: String): PremiumProgram? {
        val title = properties.getProperty("$index.$role.title") ?: return null
        return PremiumProgram(
            date = "", dateTo = "",
            startEpochSec = properties.getProperty("$index.$role.start")?.toLongOrNull() ?: 0,
            endEpochSec = properties.getProperty("$index.$role.end")?.toLongOrNull() ?: 0,
            durationSec = 0, title = title, description = "", dvrUri = null,
            channelAlias = alias,
        )
    }

    private suspend fun persist() {
        // diskMutex serializes writes to the shared temp file.
        diskMutex.withLock { withContext(Dispatchers.IO) {
            val file = disk ?: return@withContext
            runCatching {
                val properties = Properties()
                // Only snapshots with a current program are written, at most 2000, which matches
                // what hydrate() reads back.
                val snapshots = values.value.entries
                    .filter { it.value.currentProgram != null }
                    .take(2000)
                properties.setProperty("count", snapshots.size.toString())
                snapshots.forEachIndexed { index, (alias, snapshot) ->
                    properties.setProperty("$index.alias", alias)
                    properties.setProperty("$index.savedAt", snapshot.fetchedAt.toString())
                    writeProgram(properties, index, "current", snapshot.currentProgram)
                    writeProgram(properties, index, "next", snapshot.nextProgram)
                }
                // Writing a temp file and renaming it means the target is only replaced by a
                // complete write; any failure, including a failed rename, is swallowed by
                // runCatching.
                val temp = File("${file.path}.tmp")
                temp.outputStream().use { properties.store(it, "Last-known mobile EPG") }
                check(temp.renameTo(file))
            }
        } }
    }

    private fun writeProgram(properties: Properties, index: Int, role: String, program: PremiumProgram?) {
        // Nothing is written for a null program, and readProgram() reads it back as null because
        // the title key is absent.
        if (program == null) return
        properties.setProperty("$index.$role.title", program.title)
        properties.setProperty("$index.$role.start", program.startEpochSec.toString())
        properties.setProperty("$index.$role.end", program.endEpochSec.toString())
    }
}
