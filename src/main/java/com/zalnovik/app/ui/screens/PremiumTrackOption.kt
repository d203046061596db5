/*
 * Pairs a track's group and track indices with its display label.
 */
package com.zalnovik.app.ui.screens

internal data class PremiumTrackOption(
    val groupIndex: Int,
    val trackIndex: Int,
    val label: String
)
