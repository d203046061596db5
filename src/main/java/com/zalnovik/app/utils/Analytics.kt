package com.zalnovik.app.utils

import android.util.Log

/**
 * The app's analytics events (a search, five minutes of watching). No analytics service is in the
 * tree, so each event goes to the log under the ZALNOVIK_ANALYTICS tag.
 */
object Analytics {
    private const val TAG = "ZALNOVIK_ANALYTICS"

    fun search(query: String) {
        Log.d(TAG, "search: $query")
    }

    fun watch5min(title: String) {
        Log.d(TAG, "watch_5min: $title")
    }
}
