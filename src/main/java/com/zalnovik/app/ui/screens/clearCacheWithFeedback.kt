/*
 * Clears the app cache on the IO dispatcher while isClearing is true, then shows a toast with the
 * result. On success, it asks refreshCacheSize to recompute the displayed size through the given
 * scope.
 */
package com.zalnovik.app.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheWithFeedback(
    context: Context,
    isClearing: MutableState<Boolean>,
    scope: CoroutineScope,
    cacheSize: MutableState<String>
) {
    isClearing.value = true
    // clearCache runs off the calling thread, and the toasts and state updates below run back on
    // the caller's context.
    val ok = withContext(Dispatchers.IO) { clearCache(context) }
    if (ok) {
        Toast.makeText(context, "Кэш очищен", Toast.LENGTH_SHORT).show()
        refreshCacheSize(scope, context, cacheSize)
    } else {
        Toast.makeText(context, "Ошибка очистки", Toast.LENGTH_SHORT).show()
    }
    isClearing.value = false
}
