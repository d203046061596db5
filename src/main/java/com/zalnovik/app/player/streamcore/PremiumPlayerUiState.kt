/*
 * Eleven player states, one active at a time; the two flags group the channel, EPG and search
 * browsers apart from the audio and subtitle pickers.
 */
package com.zalnovik.app.player.streamcore

/**
 * Single UI state controlling overlay visibility
 */
enum class PremiumPlayerUiState {
    FULLSCREEN_VIDEO,
    ZAP_INFO,
    CHANNEL_SELECTOR,
    EPG_GRID,
    LIVE_CONTROLS,
    AUDIO_SELECTOR,
    SUBTITLE_SELECTOR,
    DVR_CONTROLS,
    SEARCH,
    NUMBER_INPUT,
    ERROR;

    val selectorOpen: Boolean
        get() = this == CHANNEL_SELECTOR || this == EPG_GRID || this == SEARCH

    val trackSelectorOpen: Boolean
        get() = this == AUDIO_SELECTOR || this == SUBTITLE_SELECTOR
}
