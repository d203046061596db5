package com.zalnovik.app.ui.theme

// The Material 3 defaults: the theme sets no text styles of its own.
val Typography = androidx.compose.material3.Typography()
