package com.zalnovik.app

// Когда сеть появилась, а API ещё не готов — переподключаемся (или откладываем, если проверка уже идёт)
fun MainActivity.refreshNetworkState() {
    val currentlyAvailable = hasInternet()
    // True only on an offline-to-online transition, so repeated calls while online never trigger a
    // reconnect.
    val networkJustAppeared = !lastObservedInternet && currentlyAvailable
    lastObservedInternet = currentlyAvailable

    setInternetAvailable(currentlyAvailable)

    if (networkJustAppeared && !isApiReady()) {
        when {
            // A check already running is not restarted; recoveryPending marks that a retry is
            // wanted.
            connectionChecking -> {
                recoveryPending = true
            }

            connectionFailed -> {
                connectToApi()
            }
        }
    }
}
