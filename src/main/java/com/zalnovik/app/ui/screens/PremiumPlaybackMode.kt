package com.zalnovik.app.ui.screens

/**
 * LIVE plays the current stream; ARCHIVE plays a past program.
 */
private enum class PremiumPlaybackMode { LIVE, ARCHIVE }
