/*
 * Internal enum with two playback modes, LIVE and ARCHIVE.
 */
package com.zalnovik.app.ui.screens

internal enum class PremiumPlaybackMode { LIVE, ARCHIVE }
