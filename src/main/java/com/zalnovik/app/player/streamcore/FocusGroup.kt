/*
 * A focus group record; isDefault makes GoogleTVFocusableContainer request focus on launch.
 */
package com.zalnovik.app.player.streamcore

data class FocusGroup(
    val id: String,
    val priority: Int,
    val isDefault: Boolean = false,
    val trapFocus: Boolean = false
)
