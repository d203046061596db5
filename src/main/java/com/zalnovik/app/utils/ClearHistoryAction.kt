package com.zalnovik.app.utils

suspend fun clearHistoryAction() {
    // Suspends until HistoryManager finishes clearing the server-side history.
    HistoryManager.clearOnServer()
}
