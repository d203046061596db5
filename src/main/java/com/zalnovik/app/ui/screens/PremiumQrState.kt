/*
 * Immutable QR dialog state where each transition returns a changed copy.
 */
package com.zalnovik.app.ui.screens

data class PremiumQrState(
    val visible: Boolean = false,
    val restoreFocus: Boolean = false
) {
    fun open(): PremiumQrState = copy(visible = true, restoreFocus = false)

    /**
     * Hiding sets restoreFocus so the caller can refocus, then call focusRestored.
     */
    fun dismiss(): PremiumQrState = copy(visible = false, restoreFocus = true)

    fun focusRestored(): PremiumQrState = copy(visible = false, restoreFocus = false)
}
