package com.zalnovik.app

import kotlin.text.Charsets

/**
 * Внутренние URL — хранятся в XOR-шифре.
 */
object InternalUrls {

    private fun decode(data: ByteArray): String {
        val key = 0x5D
        val result = ByteArray(data.size)
        for (i in data.indices) {
            result[i] = (data[i].toInt() xor key xor (i % 31)).toByte()
        }
        return String(result, Charsets.UTF_8)
    }

    val u00 = decode(byteArrayOf())
    val u01 = decode(byteArrayOf())
    val u02 = decode(byteArrayOf())
    val u03 = decode(byteArrayOf())
    val u04 = decode(byteArrayOf())
    val u05 = decode(byteArrayOf())
    val u06 = decode(byteArrayOf())
    val u07 = decode(byteArrayOf())
    val u08 = decode(byteArrayOf())
    val u09 = decode(byteArrayOf())
    val u10 = decode(byteArrayOf())
    val u11 = decode(byteArrayOf())
    val u12 = decode(byteArrayOf())
    val u13 = decode(byteArrayOf())
    val u14 = decode(byteArrayOf())
    val u15 = decode(byteArrayOf())
    val u16 = decode(byteArrayOf())
    val u17 = decode(byteArrayOf())
    val u18 = decode(byteArrayOf())
    val u19 = decode(byteArrayOf())
    val u20 = decode(byteArrayOf())
    val u21 = decode(byteArrayOf())
    val u22 = decode(byteArrayOf())
    val u23 = decode(byteArrayOf())
    val u24 = decode(byteArrayOf())
    val u25 = decode(byteArrayOf())
    val u26 = decode(byteArrayOf())
    val u27 = decode(byteArrayOf())
    val u28 = decode(byteArrayOf())
    val u29 = decode(byteArrayOf())
    val u30 = decode(byteArrayOf())
    val u31 = decode(byteArrayOf())
    val u32 = decode(byteArrayOf())
    val u33 = decode(byteArrayOf())
    val u34 = decode(byteArrayOf())
    val u35 = decode(byteArrayOf())
    val u36 = decode(byteArrayOf())
    val u37 = decode(byteArrayOf())
    val u38 = decode(byteArrayOf())
    val u39 = decode(byteArrayOf())
    val u40 = decode(byteArrayOf())
    val u41 = decode(byteArrayOf())
    val u42 = decode(byteArrayOf())
}
