package com.zalnovik.app.player.streamcore

/** What the player controls show of the content playing: its title. */
data class ContentDetails(val title: String)
