@file:JvmName("ColorKt")

package com.zalnovik.app.player.streamcore

import androidx.compose.ui.graphics.Color

// Primary Colors
val Primary = Color(0xFF4285F4) // Blue
val PrimaryDark = Color(0xFF1976D2) // Deep blue
val PrimaryLight = Color(0xFF64B5F6) // Light blue

/**
 * Alpha is the top byte of each ARGB literal, so 0xFF here means fully opaque.
 */
val OnPrimary = Color(0xFFFFFFFF)

// Secondary Colors
val Secondary = Color(0xFFFF6B35) // Orange
val SecondaryDark = Color(0xFFE55722) // Deep orange
val SecondaryLight = Color(0xFFFF8A65) // Light orange

val OnSecondary = Color(0xFFFFFFFF)

// Background Colors (Dark theme)
val Background = Color(0xFF181818) // Near black
val BackgroundVariant = Color(0xFF1E2129) // Slightly lighter
val OnBackground = Color(0xFFFFFFFF)


// Surface Colors
val Surface = Color(0xFF181818)
val Surface1 = Color(0xFF1E2129) // Card backgrounds
val Surface2 = Color(0xFF242831) // Elevated surfaces
val Surface3 = Color(0xFF2A2E39) // Higher elevation
val Surface4 = Color(0xFF303441) // Highest elevation
val Surface5 = Color(0xFF363A49) // Maximum elevation
val SurfaceVariant = Color(0xFF1A1D23)
val OnSurface = Color(0xFFFFFFFF)
val OnSurfaceVariant = Color(0xFFB0BEC5)


// Text Colors
val TextPrimary = Color(0xFFFFFFFF) // Pure white
val TextSecondary = Color(0xFFE8EAF6) // Light grey
val TextTertiary = Color(0xFFB0BEC5) // Medium grey
val TextDisabled = Color(0xFF757575) // Disabled text

// Status Colors
val Success = Color(0xFF34A853) // Green
val Warning = Color(0xFFFBBC04) // Yellow
val Error = Color(0xFFEA4335) // Red
val Info = Color(0xFF4285F4) // Blue

// Accent Colors
val Accent = Color(0xFFFF6B35) // Orange
val AccentLight = Color(0xFFFF8A65)
val AccentBlue = Color(0xFF4285F4)

// Focus States
val FocusBorder = Color.White // White border for focus
/**
 * Alpha 0x33 is about 20%, so the blue glow blends over whatever surface sits beneath the focused
 * item.
 */
val FocusGlow = Color(0x334285F4) // Subtle blue glow
/**
 * Alpha 0x40 is about 25%, slightly stronger than FocusGlow while using the same blue as Primary.
 */
val FocusBackground = Color(0x404285F4) // Semi-transparent blue background
/**
 * Refers to PrimaryDark, so the pressed state follows any change to that value.
 */
val FocusPressed = PrimaryDark

// Button Focus States
val ButtonFocusedPrimary = Color(0xFF1565C0)
val ButtonFocusedSecondary = Color(0xFF424242)
val ButtonFocusedOutline = Color(0x404285F4)

// Transparency Levels
val Transparent = Color(0x00000000)
val SemiTransparent = Color(0x80000000)
val OverlayDark = Color(0xCC000000) // 80% black
val OverlayLight = Color(0x33FFFFFF) // 20% white

// Gradient Colors
val OverlayGradientStart = Color(0x00000000) // Transparent
/**
 * The RGB matches Background, so the gradient fades into the page colour rather than into grey;
 * 0x4D is about 30% alpha.
 */
val OverlayGradientMid = Color(0x4D181818) // 30% background
val OverlayGradientEnd = Color(0xCC181818) // 80% background

// Brand Gradients
val GradientStart = Color(0xFF181818)
/**
 * Alpha 0x88 is about 53%, between the opaque GradientStart and the fully transparent GradientEnd.
 */
val GradientMid = Color(0x88181818) // Background with alpha
/**
 * Fully transparent but with Background's RGB, so interpolation toward it keeps the hue instead of
 * darkening through black.
 */
val GradientEnd = Color(0x00181818)
val GradientAccent = Color(0xFFFF6B35) // Accent orange
// Rating Colors
val RatingGold = Color(0xFFFBBC04)
val RatingGreen = Color(0xFF34A853)
val RatingOrange = Color(0xFFFF6B35)
val RatingRed = Color(0xFFEA4335)

// Live Indicator Colors
val LiveIndicator = Color(0xFFEA4335) // Red for live content
val PremiumGold = Color(0xFFFBBC04) // Premium content indicator
val NewContent = Color(0xFF34A853) // New release indicator
val HDQuality = Color(0xFF4285F4) // HD quality badge
val UHDQuality = Color(0xFF9C27B0) // 4K quality badge

// Card Backgrounds (for content cards)
val CardBackground = Surface1
/**
 * Card colours alias the Surface steps, so editing a Surface value also changes the matching card
 * state.
 */
val CardBackgroundHover = Surface2
val CardBackgroundFocus = Surface3
/**
 * This literal has the same value as Surface3, but it does not follow later edits to Surface3.
 */
val CardBackgroundSelected = Color(0xFF2A2E39)
// Button Styles
val ButtonPrimary = Color(0xFFFFFFFF)
val ButtonPrimaryText = Color(0xFF000000)
val ButtonSecondary = Transparent
val ButtonSecondaryBorder = Color(0x80FFFFFF)
/**
 * Resolves to Transparent through ButtonSecondary, so the outline button has no fill.
 */
val ButtonOutline = ButtonSecondary
val ButtonDisabled = Color(0xFF424242)

// Navigation
val NavigationBackground = Surface
val NavigationSelected = Primary
val NavigationUnselected = OnSurfaceVariant
val NavigationHover = CardBackgroundHover

// Hero Banner Overlay
val HeroBannerOverlay = Color(0x99000000) // 60% black
val HeroBannerGradientStart = Color(0x00000000)
val HeroBannerGradientMid = Color(0x4D000000)
val HeroBannerGradientEnd = Color(0xCC000000)
val HeroBannerTextPrimary = Color(0xFFFFFFFF)
val HeroBannerTextSecondary = Color(0xCCFFFFFF)

// Dot Indicators
val DotIndicatorActive = Color(0xFFFFFFFF)
val DotIndicatorInactive = Color(0x4DFFFFFF)

// Aliases
val BackgroundPrimary = Background
/**
 * Through NavigationHover this becomes CardBackgroundHover, which is Surface2.
 */
val SurfaceSecondary = NavigationHover

// Channel selector
val TV_ACCENT = Color.Cyan // Same cyan as the player's focus rings
val SelectorTextSecondary = TextTertiary
val GlassBorder = Color(0x1FFFFFFF) // 12% white
