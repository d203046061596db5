/*
 * Confirms an uncanceled release only after down; each up resets.
 */
package com.zalnovik.app.player

class PremiumBackGesture {
    private var pressed = false
    fun down() { pressed = true }
    fun up(canceled: Boolean): Boolean = pressed && !canceled.also { pressed = false }
}
