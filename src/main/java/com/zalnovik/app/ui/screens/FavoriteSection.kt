/*
 * Favorites section filters, each with a Russian display title; ALL is the reset default.
 */
package com.zalnovik.app.ui.screens

enum class FavoriteSection(val title: String) {
    ALL("Все"),
    MOVIES("Фильмы"),
    SERIES("Сериалы"),
    CARTOONS("Мультфильмы"),
    ANIME_MOVIES("Аниме"),
    ANIME_SERIES("Аниме-сериалы"),
    CHANNELS("ТВ-каналы")
}
