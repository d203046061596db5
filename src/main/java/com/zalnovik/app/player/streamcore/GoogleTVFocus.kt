/*
 * Compose modifiers that give a tile TV-style focus feedback. Scale, shadow elevation and border
 * colour animate toward rest, focused or pressed targets, with pressed outranking focused. A glow
 * tints the layer's shadow, and a diagonal shimmer band is drawn over the content. googleTVFocus
 * tracks focus itself through onFocusChanged. googleTVFocusable records focus once and passes that
 * single flag to googleTVFocusInternal, googleTVGlow and googleTVShimmer, so all three effects
 * react to the same focus change.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * GoogleTVFocus - TV focus modifiers: scale, elevation, border, glow and shimmer.
 */
object GoogleTVFocus {

    /**
     * Sizes and factors read by the modifiers below; the scale factors are multipliers on drawn
     * size, so 1.0 leaves a tile unchanged.
     */
    object Visual {
        const val FOCUS_SCALE_SMALL = 1.02f
        const val FOCUS_SCALE_MEDIUM = 1.05f
        const val FOCUS_SCALE_LARGE = 1.08f
        const val DEFAULT_SCALE = 1.0f
        const val PRESSED_SCALE = 0.95f

        val BORDER_RADIUS = 16.dp
        val BORDER_WIDTH = 3.dp
        val BORDER_OFFSET = 4.dp

        const val GLOW_ALPHA = 0.3f
        val GLOW_RADIUS = 8.dp

        val DEFAULT_ELEVATION = 4.dp
        val FOCUS_ELEVATION = 12.dp
        val PRESSED_ELEVATION = 2.dp
    }

    /**
     * Durations are in milliseconds and equal the tween literals used below. BOUNCE_SPRING pairs
     * medium-bouncy damping with high stiffness, so the scale briefly overshoots its target and
     * settles quickly.
     */
    object Animation {
        const val FOCUS_DURATION = 200
        const val SCALE_DURATION = 150
        const val COLOR_DURATION = 250
        val FOCUS_EASING: Easing = FastOutSlowInEasing
        val SCALE_EASING: Easing = LinearOutSlowInEasing
        val COLOR_EASING: Easing = LinearOutSlowInEasing
        val BOUNCE_SPRING: androidx.compose.animation.core.SpringSpec<Float> =
            spring(dampingRatio = androidx.compose.animation.core.Spring.DampingRatioMediumBouncy, stiffness = androidx.compose.animation.core.Spring.StiffnessHigh)
        val SMOOTH_SPRING: androidx.compose.animation.core.SpringSpec<Float> =
            spring(dampingRatio = androidx.compose.animation.core.Spring.DampingRatioNoBouncy, stiffness = androidx.compose.animation.core.Spring.StiffnessMedium)
    }

    /**
     * Scale applied while focused; Medium turns a 200dp tile into a drawn 210dp. Layout size is
     * unaffected because scale acts on the graphics layer.
     */
    enum class FocusScaleType(val scale: Float) {
        Small(Visual.FOCUS_SCALE_SMALL),
        Medium(Visual.FOCUS_SCALE_MEDIUM),
        Large(Visual.FOCUS_SCALE_LARGE)
    }

    enum class FocusLevel { None, Focused, Pressed, Disabled }

    data class FocusColors(
        val border: Color,
        val glow: Color,
        val background: Color
    )

    /**
     * Groups FocusBorder, FocusGlow and FocusBackground so that callers can read them as one
     * value.
     */
    @Composable
    fun focusColors(): FocusColors = FocusColors(
        border = FocusBorder,
        glow = FocusGlow,
        background = FocusBackground
    )

    @Composable
    fun Modifier.googleTVFocus(
        scaleType: FocusScaleType = FocusScaleType.Medium,
        borderRadius: Dp = Visual.BORDER_RADIUS,
        enableElevation: Boolean = true
    ): Modifier {
        /**
         * Both flags are remembered per call site, so each modified element keeps its own state
         * across recompositions.
         */
        var isFocused by remember { mutableStateOf(false) }
        var isPressed by remember { mutableStateOf(false) }

        /**
         * Precedence is pressed, then focused, then rest. For example, a focused Large tile
         * targets 1.08 and a resting tile targets 1.0.
         */
        val scale by animateFloatAsState(
            targetValue = if (isPressed) Visual.PRESSED_SCALE else if (isFocused) scaleType.scale else Visual.DEFAULT_SCALE,
            animationSpec = Animation.BOUNCE_SPRING,
            label = "focus_scale"
        )

        /**
         * Moves between 4dp at rest and 12dp when focused over 200ms, or toward 2dp when pressed.
         */
        val elevation by animateDpAsState(
            targetValue = if (isPressed) Visual.PRESSED_ELEVATION else if (isFocused) Visual.FOCUS_ELEVATION else Visual.DEFAULT_ELEVATION,
            animationSpec = tween(200, easing = Animation.FOCUS_EASING),
            label = "focus_elevation"
        )

        /**
         * The colour fades over 250ms, while the border width below switches between 0dp and 4dp
         * at once.
         */
        val borderColor by animateColorAsState(
            targetValue = if (isFocused) FocusBorder else Color.Transparent,
            animationSpec = tween(250, easing = Animation.COLOR_EASING),
            label = "focus_border_color"
        )

        /**
         * Order matters. The scale sits before the shadow and border, so both grow with the tile.
         * The padding comes last, so the content is inset 4dp inside the border.
         */
        return this
            .onFocusChanged { isFocused = it.isFocused }
            .scale(scale)
            .then(
                if (enableElevation) Modifier.shadow(elevation, RoundedCornerShape(borderRadius))
                else Modifier
            )
            .border(
                width = if (isFocused) 4.dp else 0.dp,
                color = borderColor,
                shape = RoundedCornerShape(borderRadius)
            )
            .padding(Visual.BORDER_OFFSET)
    }

    @Composable
    fun Modifier.googleTVGlow(
        isFocused: Boolean = false,
        glowColor: Color = FocusGlow
    ): Modifier {
        // Fades between 0 and 0.3 over 250ms; the caller supplies isFocused, so this modifier
        // keeps no focus state of its own.
        val glowAlpha by animateFloatAsState(
            targetValue = if (isFocused) Visual.GLOW_ALPHA else 0f,
            animationSpec = tween(250, easing = Animation.COLOR_EASING),
            label = "glow_alpha"
        )
        // The block runs in a density scope, which lets GLOW_RADIUS be converted to pixels here.
        return this.graphicsLayer {
            // The elevation switches instantly between 8dp and none; only the colour alpha
            // animates.
            shadowElevation = if (isFocused) Visual.GLOW_RADIUS.toPx() else 0f
            // copy replaces glowColor's own alpha, so the shadow alpha is always glowAlpha
            // whatever colour is passed.
            ambientShadowColor = glowColor.copy(alpha = glowAlpha)
            spotShadowColor = glowColor.copy(alpha = glowAlpha)
        }
    }

    @Composable
    fun Modifier.googleTVShimmer(
        isFocused: Boolean = false,
        shimmerColor: Color = Color.White.copy(alpha = 0.08f)
    ): Modifier {
        // The transition keeps running while unfocused; only the drawing below is skipped.
        val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
        val shimmerPosition by infiniteTransition.animateFloat(
            initialValue = -2f,
            targetValue = 2f,
            animationSpec = infiniteRepeatable(
                animation = tween(3500, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f)),
                repeatMode = RepeatMode.Restart
            ),
            label = "shimmer_offset"
        )
        // Acts as a fade-in multiplier for every gradient stop.
        val shimmerAlpha by animateFloatAsState(
            targetValue = if (isFocused) 1f else 0f,
            animationSpec = tween(250, easing = Animation.COLOR_EASING),
            label = "shimmer_alpha"
        )
        // The content is drawn first so that the band lies on top of it.
        return this.drawWithContent {
            drawContent()
            // Because isFocused is also tested, the band stops drawing as soon as focus is lost;
            // the alpha ramp is seen only while gaining focus.
            if (isFocused && shimmerAlpha > 0f) {
                // Worked example for a width of 400: the band is 100 wide and totalTravel is 550.
                // Position 0 puts x at -100 and position 1 puts x at 450, so the band crosses the
                // tile while the position lies between 0 and about 0.91. The rest of the -2..2
                // sweep falls off-screen and acts as a pause.
                val shimmerWidth = size.width * 0.25f
                val totalTravel = size.width + shimmerWidth * 1.5f
                val shimmerX = (shimmerPosition * totalTravel) - shimmerWidth
                // For a height of 200, slopeOffset is 16. This stretches the gradient line beyond
                // the top and bottom edges, giving the slanted look.
                val slashHeight = size.height * 0.4f
                val slopeOffset = slashHeight * 0.2f
                
                // Create diagonal shimmer brush (slash effect)
                val brush = Brush.linearGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Transparent,
                        shimmerColor.copy(alpha = shimmerAlpha * 0.08f),
                        shimmerColor.copy(alpha = shimmerAlpha * 0.15f),
                        shimmerColor.copy(alpha = shimmerAlpha * 0.2f),
                        shimmerColor.copy(alpha = shimmerAlpha * 0.15f),
                        shimmerColor.copy(alpha = shimmerAlpha * 0.08f),
                        Color.Transparent,
                        Color.Transparent
                    ),
                    start = androidx.compose.ui.geometry.Offset(shimmerX - slopeOffset, -slopeOffset),
                    end = androidx.compose.ui.geometry.Offset(
                        shimmerX + shimmerWidth + slopeOffset,
                        size.height + slopeOffset
                    )
                )
                // The rect limits painting to the band's column, from shimmerX to shimmerX plus
                // shimmerWidth, over the full height.
                drawRect(brush = brush, topLeft = androidx.compose.ui.geometry.Offset(shimmerX, 0f), size = androidx.compose.ui.geometry.Size(shimmerWidth, size.height))
            }
        }
    }

    /**
     * One remembered flag drives all three effects so that they stay in step. Glow and shimmer are
     * appended after the internal padding, so they act on the inset area inside the border.
     */
    @Composable
    fun Modifier.googleTVFocusable(
        scaleType: FocusScaleType = FocusScaleType.Medium,
        borderRadius: Dp = Visual.BORDER_RADIUS,
        enableElevation: Boolean = true,
        enableGlow: Boolean = true,
        enableShimmer: Boolean = true
    ): Modifier {
        // Written by onFocusChanged and read during composition; each change recomposes and
        // retargets every animation below.
        var isFocused by remember { mutableStateOf(false) }

        return this
            .onFocusChanged { isFocused = it.isFocused }
            .googleTVFocusInternal(
                scaleType = scaleType,
                borderRadius = borderRadius,
                enableElevation = enableElevation,
                isFocused = isFocused
            )
            .then(if (enableGlow) Modifier.googleTVGlow(isFocused = isFocused) else Modifier)
            .then(if (enableShimmer) Modifier.googleTVShimmer(isFocused = isFocused) else Modifier)
    }

    /**
     * Same animations and modifier order as googleTVFocus, but focus comes in as a parameter
     * instead of being observed here.
     */
    @Composable
    private fun Modifier.googleTVFocusInternal(
        scaleType: FocusScaleType = FocusScaleType.Medium,
        borderRadius: Dp = Visual.BORDER_RADIUS,
        enableElevation: Boolean = true,
        isFocused: Boolean = false
    ): Modifier {
        // Remembered on its own here because the caller shares only focus, not the pressed state.
        var isPressed by remember { mutableStateOf(false) }

        val scale by animateFloatAsState(
            targetValue = if (isPressed) Visual.PRESSED_SCALE else if (isFocused) scaleType.scale else Visual.DEFAULT_SCALE,
            animationSpec = Animation.BOUNCE_SPRING,
            label = "focus_scale"
        )

        val elevation by animateDpAsState(
            targetValue = if (isPressed) Visual.PRESSED_ELEVATION else if (isFocused) Visual.FOCUS_ELEVATION else Visual.DEFAULT_ELEVATION,
            animationSpec = tween(200, easing = Animation.FOCUS_EASING),
            label = "focus_elevation"
        )

        val borderColor by animateColorAsState(
            targetValue = if (isFocused) FocusBorder else Color.Transparent,
            animationSpec = tween(250, easing = Animation.COLOR_EASING),
            label = "focus_border_color"
        )

        // The scale comes before the shadow and border so that both are enlarged with the tile,
        // and the trailing padding keeps the content 4dp inside the border.
        return this
            .scale(scale)
            .then(
                if (enableElevation) Modifier.shadow(elevation, RoundedCornerShape(borderRadius))
                else Modifier
            )
            .border(
                width = if (isFocused) 4.dp else 0.dp,
                color = borderColor,
                shape = RoundedCornerShape(borderRadius)
            )
            .padding(Visual.BORDER_OFFSET)
    }
}
