package com.zalnovik.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's cache folders (images, crops, players' caches). */
private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)

suspend fun getCacheSizeBytes(context: Context): Long = withContext(Dispatchers.IO) {
    cacheDirs(context).sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }
}

/** Deletes what the cache folders hold (the folders stay); false when something could not be deleted. */
fun clearCache(context: Context): Boolean =
    cacheDirs(context).map { dir -> dir.listFiles().orEmpty().map { it.deleteRecursively() }.all { it } }.all { it }

/** Recounts the cache and shows it as e.g. "12.4 МБ". */
fun refreshCacheSize(scope: CoroutineScope, context: Context, cacheSize: MutableState<String>) {
    scope.launch {
        val bytes = calculateCacheSize(context)
        cacheSize.value = when {
            bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f МБ", bytes / (1024.0 * 1024))
            bytes >= 1024 -> String.format(Locale.US, "%.1f КБ", bytes / 1024.0)
            else -> "$bytes Б"
        }
    }
}
