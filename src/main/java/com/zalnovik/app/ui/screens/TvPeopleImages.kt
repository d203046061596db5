/*
 * Lazily builds one Coil image loader with redirects disabled and a 2 MiB memory cache, then
 * reuses it for every later call.
 */
package com.zalnovik.app.ui.screens

import android.content.Context

import coil.ImageLoader
import coil.memory.MemoryCache

import okhttp3.OkHttpClient

internal object TvPeopleImages {
    private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        val existing = loader
        if (existing != null) return existing
        // The application context keeps the cached loader from holding onto an Activity.
        val appContext = context.applicationContext
        return ImageLoader.Builder(appContext)
            .okHttpClient(OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build())
            .memoryCache { MemoryCache.Builder(appContext).maxSizeBytes(2 * 1024 * 1024).build() }
            .crossfade(false)
            .build()
            .also { loader = it }
    }
}
