package com.zalnovik.app.data.model

/**
 * Data class for actor biography
 */
data class ActorBiography(
    val biography: String,
    val awards: List<String>,
    val projects: List<String>,
    val facts: List<String>
)
