/*
 * Lists the premium actions that profilePremiumAction picks from a profile's premium status.
 */
package com.zalnovik.app.ui.screens

enum class ProfilePremiumAction {
    CONNECT,
    QR,
    BROWSER,
    NONE
}
