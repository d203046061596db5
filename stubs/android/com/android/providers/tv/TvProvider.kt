// A stand-in for the system TV provider (authority android.media.tv), which only Android TV devices
// carry and Robolectric lacks. It keeps the channel and preview-program rows in memory, with the
// operations the launcher rows use: insert, query (all channels; a channel's preview programs) and
// delete by row uri. Tests register it with Robolectric.setupContentProvider(TvProvider::class.java, "android.media.tv").
package com.android.providers.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri

class TvProvider : ContentProvider() {
    /** Rows by table ("channel", "preview_program"), each keyed by its _id. */
    val tables = mutableMapOf<String, MutableMap<Long, ContentValues>>()
    private var nextId = 1L

    override fun onCreate() = true

    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[0]) { linkedMapOf() }

    @Synchronized override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        table(uri)[id] = ContentValues(values).apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val channel = uri.getQueryParameter("channel")
        val rows = table(uri).values.filter { channel == null || it.getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel }
        val columns = projection ?: rows.flatMap { it.keySet() }.distinct().toTypedArray()
        return MatrixCursor(columns).apply { rows.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    @Synchronized override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        if (table(uri).remove(ContentUris.parseId(uri)) != null) 1 else 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = throw UnsupportedOperationException()
    override fun getType(uri: Uri): String? = null
}
