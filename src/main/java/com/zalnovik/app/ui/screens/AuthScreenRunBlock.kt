package com.zalnovik.app.ui.screens

/**
 * Runs the block once in the caller's coroutine, with no extra context, catching or retry.
 */
private suspend fun runAuthBlock(block: suspend () -> Unit) {
    block()
}
