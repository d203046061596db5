/*
 * Publishes movie rows to the Android TV home screen through TvContract. Each row is a preview
 * channel identified by a string key stored as its internal provider id; the channel is created
 * and requested browsable on first use. Every sync deletes that channel's preview programs and
 * inserts the new list with descending weights. The favorites row records an owner string in
 * prefs, and its programs are deleted whenever the owner no longer matches. syncFavorites checks a
 * caller-supplied predicate before deleting anything, so a stale sync writes nothing.
 */
package com.zalnovik.app.homepreview

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract
import com.zalnovik.app.data.model.Movie
import com.zalnovik.app.data.model.NewEpisode

/**
 * Writes the Android TV launcher rows through the TV provider: one preview channel per row (found
 * again by its internal provider id), whose preview programs each sync replaces. The favorites row
 * remembers whose favorites it shows, so another account or profile never sees them.
 */
internal class PreviewPublisher(private val context: Context) {
    private val resolver = context.contentResolver
    /**
     * Holds only the current favorites owner under KEY_OWNER.
     */
    private val prefs = context.getSharedPreferences("home_preview", Context.MODE_PRIVATE)

    /**
     * The row key "new" is the channel's internal provider id; the title is only used if the
     * channel has to be created.
     */
    fun syncNew(movies: List<Movie>) { publish("new", "Новинки", PreviewMovies.select(movies)) }

    fun syncEpisodes(episodes: List<NewEpisode>) { publish("episodes", "Новые серии", PreviewEpisodes.movies(episodes)) }

    /** Returns how many favorites were published, or null when the owner changed before the write. */
    fun syncFavorites(movies: List<Movie>, stillCurrent: () -> Boolean): Int? =
        publish("favorites", "Избранное", movies, stillCurrent)

    /** Drops the favorites row unless it belongs to this uid and profile. */
    fun invalidateFavoritesOwner(uid: String?, profilePublicId: String?) {
        // With no stored owner there is nothing to compare, and the row is left as it is.
        val owner = prefs.getString(KEY_OWNER, null) ?: return
        // The stored owner's part before the first colon is passed back into PreviewOwner.resolve.
        // The row is cleared whenever the rebuilt string differs from the stored one.
        if (PreviewOwner.resolve(uid, profilePublicId, false, owner.substringBefore(':')) != owner) clearFavorites()
    }

    fun clearFavoritesOnOwnerChange(owner: String) {
        // When the owner is the same, the row is kept.
        if (prefs.getString(KEY_OWNER, null) == owner) return
        // The old owner's programs go first. The new owner is written only afterwards, because
        // clearFavorites also removes the key.
        clearFavorites()
        prefs.edit().putString(KEY_OWNER, owner).apply()
    }

    private fun clearFavorites() {
        // Only the programs are deleted. The channel itself stays, so the next favorites sync
        // finds and reuses it.
        findChannel("favorites")?.let { channel -> programIds(channel).forEach { resolver.delete(TvContract.buildPreviewProgramUri(it), null, null) } }
        prefs.edit().remove(KEY_OWNER).apply()
    }

    private fun publish(key: String, title: String, movies: List<Movie>, stillCurrent: () -> Boolean = { true }): Int? {
        // The channel is found or created, and the old ids are listed, before stillCurrent is
        // checked. A stale favorites sync can therefore create an empty channel, but it never
        // deletes or inserts programs.
        val channel = findChannel(key) ?: createChannel(key, title)
        val old = programIds(channel)
        if (!stillCurrent()) return null
        // Old programs are deleted one by one through their own URIs before the new ones are
        // inserted. An empty movie list therefore leaves the row empty.
        old.forEach { resolver.delete(TvContract.buildPreviewProgramUri(it), null, null) }
        movies.forEachIndexed { index, movie ->
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, ContentValues().apply {
                put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channel)
                put(TvContract.PreviewPrograms.COLUMN_TYPE, TvContract.PreviewPrograms.TYPE_MOVIE)
                put(TvContract.PreviewPrograms.COLUMN_TITLE, movie.name)
                put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, movie.description)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, movie.poster)
                put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.PreviewPrograms.ASPECT_RATIO_2_3)
                // Opening the card launches the app's movie link for this token.
                put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, "zalnovik://movie/${movie.token}")
                put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, movie.token)
                // Weight counts down from the list size. Three movies get weights 3, 2 and 1, so
                // the first movie of the list carries the highest.
                put(TvContract.PreviewPrograms.COLUMN_WEIGHT, movies.size - index)
            })
        }
        return movies.size
    }

    private fun findChannel(key: String): Long? =
        resolver.query(TvContract.Channels.CONTENT_URI, arrayOf(TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID), null, null, null)?.use { rows ->
            var id: Long? = null
            // Stops at the first row whose internal provider id equals the key. A null cursor
            // makes the whole call null, so publish creates a new channel.
            while (id == null && rows.moveToNext()) if (rows.getString(1) == key) id = rows.getLong(0)
            id
        }

    private fun createChannel(key: String, title: String): Long {
        val uri = resolver.insert(TvContract.Channels.CONTENT_URI, ContentValues().apply {
            put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW)
            put(TvContract.Channels.COLUMN_DISPLAY_NAME, title)
            put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, key)
        }) ?: throw IllegalStateException("TV provider refused the $key channel")
        val id = ContentUris.parseId(uri)
        // Called only for a newly created channel, asking the system to make it browsable on the
        // home screen.
        TvContract.requestChannelBrowsable(context, id)
        return id
    }

    private fun programIds(channel: Long): List<Long> =
        resolver.query(TvContract.buildPreviewProgramsUriForChannel(channel), arrayOf(TvContract.PreviewPrograms._ID), null, null, null)?.use { rows ->
            generateSequence { if (rows.moveToNext()) rows.getLong(0) else null }.toList()
        }.orEmpty()

    private companion object { const val KEY_OWNER = "favorites_owner" }
}
