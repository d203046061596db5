/*
 * Fixed opaque ARGB color constants; the 80-suffixed tones feed the dark scheme and the
 * 40-suffixed tones the light scheme in ZalnovikAppTheme.
 */
package com.zalnovik.app.ui.theme

import androidx.compose.ui.graphics.Color

val NetflixRed = Color(0xFFE50914)
val NetflixBlack = Color(0xFF141414)
val NetflixDarkGray = Color(0xFF1F1F1F)
val NetflixGray = Color(0xFF2A2A2A)
val NetflixLightGray = Color(0xFFB3B3B3)

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)

/**
 * These match the values of the two darkest grays above.
 */
val DarkBackground = Color(0xFF141414)
val DarkSurface = Color(0xFF1F1F1F)
val LightBackground = Color(0xFFF5F5F5)
val LightSurface = Color(0xFFFFFFFF)
