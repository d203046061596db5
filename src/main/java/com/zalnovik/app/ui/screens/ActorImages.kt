package com.zalnovik.app.ui.screens

import android.content.Context
import coil.ImageLoader
import coil.memory.MemoryCache
import okhttp3.OkHttpClient

/**
 * Paylaşımlı ImageLoader.
 * Yeniden yönlendirmeleri izlemez; bellek önbelleği 2 MB ile sınırlıdır.
 */
object ActorImages {
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a loader
     * fully built by another thread.
     */
    @Volatile
    private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader =
        loader ?: synchronized(this) {
            // Second null check inside the lock stops two threads that both missed the first check
            // from building two loaders.
            loader ?: run {
                // Application context avoids holding an activity, in the memory cache as well.
                val app = context.applicationContext
                ImageLoader.Builder(app)
                    .okHttpClient(
                        OkHttpClient.Builder()
                            .followRedirects(false)
                            .followSslRedirects(false)
                            .build()
                    )
                    .memoryCache { MemoryCache.Builder(app).maxSizeBytes(2 * 1024 * 1024).build() }
                    .crossfade(false)
                    .build()
                    .also { loader = it }
            }
        }
}
