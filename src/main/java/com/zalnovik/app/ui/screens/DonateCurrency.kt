/*
 * Declares exactly three constants in the order USDT, TRX, BTC, and that order fixes their
 * ordinals.
 */
package com.zalnovik.app.ui.screens

enum class DonateCurrency {
    USDT,
    TRX,
    BTC
}
