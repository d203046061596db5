/*
 * The single value names which player overlay, if any, is open.
 */
package com.zalnovik.app.ui.screens

enum class MobilePlayerOverlayState { NONE, CHANNELS, EPG }
