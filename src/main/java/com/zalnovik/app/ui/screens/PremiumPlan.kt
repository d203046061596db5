/*
 * Plan data held entirely as strings; only url may be null, defaulting to null.
 */
package com.zalnovik.app.ui.screens

data class PremiumPlan(
    val id: String,
    val name: String,
    val price: String,
    val period: String,
    val url: String? = null
)
