package com.zalnovik.app.ui.screens

private data class PremiumAction(
    val title: String,
    val subtitle: String? = null
)
