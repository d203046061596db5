/*
 * Rebuilds one UTF-8 string from fixed integer rows on every call, with nothing cached.
 */
package com.zalnovik.app.data.support

/** Unmasks the stored bytes with a position-dependent XOR mask. */
internal object SupportEncodedOrigin {
    fun restore(): String {
        val encoded = arrayOf(
            intArrayOf(255, 148, 93, 2, 200, 62, 98, 185),
            intArrayOf(170, 91, 20, 200, 97, 40, 184, 191),
            intArrayOf(75, 28, 216, 118, 61, 186, 190, 74),
            intArrayOf(26, 218, 46),
        )
        var index = 0
        return encoded.flatMap { part ->
            part.map { encodedByte ->
                val decoded = encodedByte xor ((index++ * 73 + 151) and 255)
                // toByte keeps only the low 8 bits of the unmasked value.
                decoded.toByte()
            }
        }.toByteArray().toString(Charsets.UTF_8)
    }
}
