package com.zalnovik.app.utils

suspend fun removeFromHistoryAction(token: String) {
    // Entry is identified by its token; suspends until the server call returns.
    HistoryManager.removeOnServer(token)
}
