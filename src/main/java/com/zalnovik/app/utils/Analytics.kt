package com.zalnovik.app.utils

import android.util.Log

/** App events (searches, five minutes of watching, player errors), written to the log. */
object Analytics {
    private const val TAG = "ZALNOVIK_ANALYTICS"

    fun search(query: String) { Log.i(TAG, "search: $query") }

    fun watch5min(title: String) { Log.i(TAG, "watch_5min: $title") }

    fun playerError(message: String) { Log.i(TAG, "player_error: $message") }
}
