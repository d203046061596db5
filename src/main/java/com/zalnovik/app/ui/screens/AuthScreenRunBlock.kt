/*
 * Invokes the suspending block once, in the caller's coroutine, adding no handling around it.
 */
package com.zalnovik.app.ui.screens

internal suspend fun runAuthBlock(block: suspend () -> Unit) {
    block()
}
