/*
 * Holds current and next programs, fetch and expiry times, and state.
 */
package com.zalnovik.app.data.premium

data class CurrentEpgSnapshot(
    val currentProgram: PremiumProgram?,
    val nextProgram: PremiumProgram?,
    val fetchedAt: Long,
    val validUntil: Long,
    val state: CurrentEpgState
)
