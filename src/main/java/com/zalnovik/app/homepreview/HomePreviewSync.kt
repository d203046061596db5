/*
 * Keeps home-screen preview rows in step with the signed-in profile's favorites and with the
 * latest catalog and new-episode lists, only on leanback devices at API 26 or higher. Preference
 * changes, favorite changes and Firebase auth changes all feed one conflated request channel. A
 * single coroutine drains that channel: it confirms the uid with the server, builds an owner key
 * from the uid and profile id, and reloads favorites when the owner changed or a server refresh is
 * pending, then hands them to PreviewPublisher. A second coroutine republishes the stored catalog
 * and episode snapshots after each update. refreshCatalog and refreshEpisodes do nothing until
 * initialize has succeeded.
 */
package com.zalnovik.app.homepreview

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.zalnovik.app.data.auth.AllaAuthManager
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode
import com.zalnovik.app.data.repository.MovieRepository
import com.zalnovik.app.utils.FavoritesManager
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal object HomePreviewSync {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A conflated channel collapses a burst of events into at most one pending pass, so the sync
     * loop never builds up a backlog.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private val catalogRequests = Channel<Unit>(Channel.CONFLATED)
    /**
     * These flags, together with refreshingEpisodes, let only one repository fetch of each kind
     * run at a time.
     */
    private val refreshingCatalog = AtomicBoolean(false)
    private val refreshingEpisodes = AtomicBoolean(false)
    @Volatile internal var diagnosticState = "NOT_INITIALIZED"; private set
    /**
     * This starts as true, so the first pass after startup always loads favorites from the server.
     */
    private val serverRefresh = AtomicBoolean(true)
    private lateinit var favorites: SharedPreferences
    private lateinit var profiles: SharedPreferences
    @Volatile private var initialized = false
    private var debugLogging = false

    private fun state(value: String) { diagnosticState = value; if (debugLogging) Log.i("ZalnoVikPreview", value) }

    /**
     * The initialized flag turns repeat calls into no-ops, yet debugLogging is still re-read on
     * every call.
     */
    @Synchronized fun initialize(context: Context) {
        debugLogging = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (initialized) return
        if (Build.VERSION.SDK_INT < 26 || !context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            // initialized stays false here, so a later call checks the device again and the
            // refresh functions remain inert.
            if (!initialized) state("SKIPPED unsupported_device_or_api"); return
        }
        initialized = true; state("INITIALIZED waiting_for_sync")
        val app = context.applicationContext
        favorites = app.getSharedPreferences("favorites_prefs", Context.MODE_PRIVATE)
        profiles = app.getSharedPreferences("zalnovik_auth_profiles", Context.MODE_PRIVATE)
        favorites.registerOnSharedPreferenceChangeListener(favoritesListener)
        profiles.registerOnSharedPreferenceChangeListener(listener)
        FirebaseAuth.getInstance().addAuthStateListener(authListener)
        scope.launch {
            val publisher = PreviewPublisher(app)
            for (request in requests) {
                try {
                    val currentUid = FirebaseAuth.getInstance().currentUser?.uid
                    val previousOwner = loadedOwner
                    // A uid or profile switch since the last load clears loadedOwner, so the new
                    // owner's favorites are reloaded below.
                    if (previousOwner != null && previousOwner != "$currentUid:${AllaAuthManager.currentProfilePublicId}") loadedOwner = null
                    // This runs for any signed-in user and only once after a sign-out, because
                    // getAndSet consumes the logout flag.
                    if (currentUid != null || loggedOut.getAndSet(false)) publisher.invalidateFavoritesOwner(currentUid, AllaAuthManager.currentProfilePublicId)
                    if (currentUid == null) {
                        confirmedUid = null
                        loadedOwner = null
                    } else if (confirmedUid != currentUid) {
                        try {
                            val session = AllaAuthManager.synchronizeCurrentUserWithServer(false)
                            // The uid is checked again after the server call, so a sign-out during
                            // the call does not get confirmed. The current profile must also
                            // appear in the returned session.
                            if (FirebaseAuth.getInstance().currentUser?.uid == currentUid && session.profiles.any { it.publicId == AllaAuthManager.currentProfilePublicId }) confirmedUid = currentUid
                        } catch (e: Exception) { state("SKIPPED authenticated=true profileConfirmed=false reason=session_unavailable") }
                    }
                    val owner = owner()
                    // continue keeps the loop alive, so the next event retries the pass.
                    if(owner==null){state("SKIPPED authenticated=${currentUid != null} profileConfirmed=false reason=unverified_session_or_no_profile");continue}
                    publisher.clearFavoritesOnOwnerChange(owner)
                    var published = -1
                    var applied = false
                    // getAndSet consumes the pending refresh, and each failure path below sets it
                    // again so the next pass reloads.
                    val forceServer = serverRefresh.getAndSet(false)
                    // For example, with no forced refresh and loadedOwner equal to owner, nothing
                    // loads, loadedFavorites stays null, and the reason is already_loaded.
                    val shouldLoad = forceServer || loadedOwner != owner
                    val profileId = AllaAuthManager.currentProfilePublicId!!
                    val loadedFavorites = if (shouldLoad) {
                        try {
                            // The callback lets the loader check that the owner is still current
                            // while it works.
                            FavoritesManager.loadFavoritesForHomePreview(app, profileId) { owner == owner() }
                        } catch (e: Exception) { null }
                    } else null
                    if (loadedFavorites != null && owner() == owner) {
                        try {
                            // A null result from syncFavorites is recorded as -1, but it still
                            // counts as applied.
                            published = publisher.syncFavorites(PreviewMovies.select(loadedFavorites)) { owner() == owner } ?: -1
                            applied = true
                        } catch (error: Exception) { Log.w("ZalnoVikPreview", "Preview sync unavailable: ${error.javaClass.simpleName}") }
                        if (applied) loadedOwner = owner else serverRefresh.set(true)
                    }
                    if (loadedFavorites == null && shouldLoad) serverRefresh.set(true)
                    // A failed or stale load reports load_unavailable_preserved. A successful
                    // publish reports ready. An exception from the publisher reports
                    // provider_failed.
                    val reason = when { loadedFavorites == null && shouldLoad -> "load_unavailable_preserved"; loadedFavorites == null -> "already_loaded"; applied -> "ready"; else -> "provider_failed" }
                    state("FAVORITES authenticated=true profileConfirmed=true published=$published reason=$reason")
                } catch (error: Exception) {
                    Log.w("ZalnoVikPreview", "Preview sync unavailable: ${error.javaClass.simpleName}")
                    state("FAILED provider_or_session_read; retry_on_next_event")
                }
            }
        }
        scope.launch {
            val publisher = PreviewPublisher(app); for (request in catalogRequests) {
                // Each snapshot is published on its own, so a failure in one does not block the
                // other, and a snapshot still null is skipped.
                catalog?.let { try { publisher.syncNew(it) } catch (e: Exception) { Log.w("ZalnoVikPreview", "Preview sync unavailable: ${e.javaClass.simpleName}") } }
                episodes?.let { try { publisher.syncEpisodes(it) } catch (e: Exception) { Log.w("ZalnoVikPreview", "Preview sync unavailable: ${e.javaClass.simpleName}") } }
            } }
        // This first request publishes favorites on startup without waiting for an event.
        request()
    }

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> request() }
    private val favoritesListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refreshFavorites() }
    private val loggedOut = AtomicBoolean(false)
    /**
     * loggedOut is set only on a change from a known uid to none, so a first callback with no user
     * does not count as a logout.
     */
    private val authListener = FirebaseAuth.AuthStateListener { val uid = it.currentUser?.uid; if (observedUid != null && uid == null) loggedOut.set(true); observedUid = uid; request() }
    private var observedUid: String? = null
    private var loadedOwner: String? = null
    private var confirmedUid: String? = null

    /**
     * Returns false after logging when the block throws, and true otherwise.
     */
    internal inline fun safely(block: () -> Unit): Boolean = try { block(); true } catch (error: Exception) { Log.w("ZalnoVikPreview", "Preview sync unavailable: ${error.javaClass.simpleName}"); false }

    // "uid:profileId" once the signed-in uid has been confirmed against the server and the current profile exists
    private fun owner() = FirebaseAuth.getInstance().currentUser?.uid?.takeIf { confirmedUid == it }?.let { AllaAuthManager.currentProfilePublicId?.takeIf { id -> AllaAuthManager.getProfiles().any { it.publicId == id } }?.let { id -> "$it:$id" } }

    /**
     * The flag is set before the request, so the pass reloads even if the owner has not changed.
     */
    fun refreshFavorites() { serverRefresh.set(true); request() }
    fun request() { requests.trySend(Unit) }

    fun refreshCatalog() {
        if (!initialized) return
        // The finally block clears the guard even when the fetch fails, so later calls can start a
        // new fetch.
        if (refreshingCatalog.compareAndSet(false, true)) scope.launch { try { MovieRepository().getMoviesByCategory(null, 1) } finally { refreshingCatalog.set(false) } }
        refreshEpisodes()
    }

    fun refreshEpisodes() {
        if (initialized && refreshingEpisodes.compareAndSet(false, true)) scope.launch { try { MovieRepository().getNewEpisodes(7, 50) } finally { refreshingEpisodes.set(false) } }
    }

    @Volatile private var episodes: List<NewEpisode>? = null
    /**
     * Sorting comes before distinctBy, so of two episodes with the same movieToken the newer
     * lastUpdate is kept. The list is then capped at 50.
     */
    fun episodesUpdated(value: List<NewEpisode>) { episodes = value.sortedByDescending { it.lastUpdate }.distinctBy { it.movieToken }.take(50); catalogRequests.trySend(Unit) }
    @Volatile private var catalog: List<Movie>? = null
    /**
     * toList copies the input, so later changes to the caller's list do not change the stored
     * snapshot.
     */
    fun catalogUpdated(movies: List<Movie>) { catalog = movies.toList(); catalogRequests.trySend(Unit) }
}
