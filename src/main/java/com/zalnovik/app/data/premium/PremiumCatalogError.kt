/*
 * Holds the message to display and whether the failure means premium access was refused.
 */
package com.zalnovik.app.data.premium

data class PremiumCatalogError(
    val message: String,
    val accessDenied: Boolean = false,
)
