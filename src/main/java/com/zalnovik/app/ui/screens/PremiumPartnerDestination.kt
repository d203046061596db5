/*
 * Immutable data class pairing a URL string with a label.
 */
package com.zalnovik.app.ui.screens

data class PremiumPartnerDestination(val url: String, val label: String)
