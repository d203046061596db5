/*
 * Holds an action's title and an optional subtitle, which defaults to null.
 */
package com.zalnovik.app.ui.screens

internal data class PremiumAction(
    val title: String,
    val subtitle: String? = null
)
