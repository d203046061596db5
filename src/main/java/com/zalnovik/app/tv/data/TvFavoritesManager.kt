package com.zalnovik.app.tv.data

import android.content.Context
import android.content.SharedPreferences
import com.zalnovik.app.tv.model.TvChannel

/**
 * Менеджер избранных каналов для ZalnoVik TV.
 * Хранит выбранные каналы в SharedPreferences по уникальному ключу канала.
 * Использует tvg_id как основной ключ, при отсутствии — channel.id.toString().
 */
class TvFavoritesManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("zalnovik_tv_favorites", Context.MODE_PRIVATE)

    fun isFavorite(channel: TvChannel): Boolean {
        return getFavorites().contains(channelKey(channel))
    }

    /**
     * Переключить избранное состояние канала.
     * Возвращает true, если канал добавлен в избранное, false — если удалён.
     */
    fun toggle(channel: TvChannel): Boolean {
        // Copied because the set returned by SharedPreferences must not be modified in place;
        // editing it directly can leave changes unsaved.
        val favs = getFavorites().toMutableSet()
        val key = channelKey(channel)
        val isFav = if (favs.contains(key)) {
            favs.remove(key)
            false
        } else {
            favs.add(key)
            true
        }
        // apply() writes asynchronously; the in-memory value is updated at once, so an immediate
        // isFavorite sees the new state.
        prefs.edit().putStringSet("favorite_channels", favs).apply()
        return isFav
    }

    /** Текущий набор ключей избранных каналов. Если пусто — ничего не выбрано. */
    fun getFavorites(): Set<String> {
        // The null check guards the platform type; missing key yields an empty set.
        return prefs.getStringSet("favorite_channels", emptySet()) ?: emptySet()
    }

    private fun channelKey(channel: TvChannel): String {
        // A tvg_id equal to another channel's numeric id as text would share one key, so toggling
        // either affects both.
        return channel.tvg_id ?: channel.id.toString()
    }
}
