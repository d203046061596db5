package com.zalnovik.app

/**
 * Thin wrapper so the QR flow calls one place to create a login code.
 */
private suspend fun tvQrCreateLoginCode(deviceId: String, deviceName: String): TvLoginCode {
    return createTvLoginCode(deviceId, deviceName)
}
