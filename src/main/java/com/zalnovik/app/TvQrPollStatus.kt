package com.zalnovik.app

/**
 * Polls by deviceId and code, so both must match the created code.
 */
private suspend fun tvQrPollStatus(deviceId: String, created: TvLoginCode): TvStatusResponse {
    return checkTvLoginStatus(deviceId, created.code)
}
