/*
 * Describes one premium channel, with its stream addresses and derived playback and quality
 * values.
 */
package com.zalnovik.app.data.premium

data class PremiumChannel(
    val name: String,
    val alias: String,
    val category: String,
    val sort: Int,
    val isSd: Boolean,
    val isHd: Boolean,
    val isOriginal: Boolean,
    val archive: Boolean,
    val archiveDays: Int,
    val logoUrl: String?,
    val sound51: Boolean,
    val url: String,
    val proxyUrl: String?,
) {
    /**
     * A blank url falls back to proxyUrl; a null proxy gives an empty string.
     */
    val playableUrl: String
        get() = url.ifBlank { proxyUrl.orEmpty() }

    val qualityLabel: String
        get() =
            when {
                // HD wins if both flags are set.
                isHd -> "HD"
                isSd -> "SD"
                else -> "TV"
            }
}
