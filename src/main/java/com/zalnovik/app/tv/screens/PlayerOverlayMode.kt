/*
 * Lists which overlay the player shows: none, actions, channels or EPG.
 */
package com.zalnovik.app.tv.screens

internal enum class PlayerOverlayMode {
    NONE,
    ACTIONS,
    CHANNELS,
    EPG
}
