/*
 * Immutable premium provider settings: enabled flag, display strings, affiliate URL, features and
 * plans.
 */
package com.zalnovik.app.ui.screens

data class PremiumProviderConfig(
    val enabled: Boolean,
    val name: String,
    val affiliateUrl: String,
    val channels: String,
    val regions: String,
    val features: List<String>,
    val trial: String,
    val plans: List<PremiumPlan>
)
