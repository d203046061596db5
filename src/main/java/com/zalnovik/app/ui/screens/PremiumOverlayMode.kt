/*
 * Internal enum naming four overlay modes, one of them NONE.
 */
package com.zalnovik.app.ui.screens

internal enum class PremiumOverlayMode { NONE, ACTIONS, CHANNELS, EPG }
