/*
 * Suspending wrapper that returns getCacheSizeBytes's byte count unchanged.
 */
package com.zalnovik.app.ui.screens

import android.content.Context

suspend fun calculateCacheSize(context: Context): Long {
    return getCacheSizeBytes(context)
}
