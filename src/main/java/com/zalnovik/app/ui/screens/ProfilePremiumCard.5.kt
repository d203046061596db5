package com.zalnovik.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

private val PremiumGold = Color(0xFFE6BC62)
private fun MutableState<Boolean>.readPremiumEdgeFlag(): Boolean = value
private fun MutableState<Boolean>.writePremiumEdgeFlag(value: Boolean) {
    this.value = value
}

private fun ContentDrawScope.drawPremiumEdge(
    path: Path,
    strong: Boolean,
    traveler: Animatable<Float, AnimationVector1D>,
    measure: PathMeasure,
    segment: Path,
    wasStrong: MutableState<Boolean>,
    hasSentDirectionalSpark: MutableState<Boolean>
) {
    // Content is drawn first so the border and spark sit on top of it.
    drawContent()
    drawPath(
        path = path,
        color = PremiumGold.copy(alpha = if (strong) 0.95f else 0.48f),
        style = Stroke(width = (if (strong) 2 else 1).dp.toPx())
    )

    val progress = traveler.value
    // Progress exactly 0 or 1 draws no spark, only the static border.
    val spark = premiumSparkMoves(wasStrong.value, hasSentDirectionalSpark.readPremiumEdgeFlag()) && progress > 0f && progress < 1f
    if (!spark) return

    val head = progress * measure.length
    val tailSpacing = 4.dp.toPx()
    // Trail segments are drawn from the far tail towards the head, fading out with distance.
    for (index in 9 downTo 0) {
        // Index 0 covers head minus 4dp up to head at full intensity. Index 9 covers 40dp to 36dp
        // behind head at intensity 0.1.
        val ageFromHead = (index + 1)
        val intensity = (10 - index) / 10f
        val taperedEnd = head - index * tailSpacing
        val taperedStart = head - ageFromHead * tailSpacing
        segment.tracePremiumEdgePath(measure, taperedStart, taperedEnd)
        drawPath(
            path = segment,
            color = PremiumGold.copy(alpha = intensity * 0.13f),
            style = Stroke(width = 7.dp.toPx(), cap = StrokeCap.Round)
        )
        drawPath(
            path = segment,
            color = PremiumGold.copy(alpha = 0.85f * intensity * intensity),
            style = Stroke(width = 1.6.dp.toPx(), cap = StrokeCap.Round)
        )
    }
    val sparkPoint = measure.getPosition(head)
    drawCircle(PremiumGold.copy(alpha = 0.12f), 5.dp.toPx(), sparkPoint)
    drawCircle(PremiumGold.copy(alpha = 0.30f), 3.dp.toPx(), sparkPoint)
    drawCircle(Color(0xFFFFF4D5), 1.5f.dp.toPx(), sparkPoint)
}

// Extracts the path section between start and end, wrapping around the path start for negative offsets.
private fun Path.tracePremiumEdgePath(
    measure: PathMeasure,
    start: Float,
    end: Float
) {
    reset()
    when {
        // Both ends fall before the path start, so both shift by one length. With a length of 100,
        // start -8 and end -4 trace 92 to 96.
        end < 0f -> measure.getSegment(measure.length + start, measure.length + end, this, true)
        // The range crosses the path start, so it is traced in two pieces. With a length of 100,
        // start -4 and end 4 trace 96 to 100 and then 0 to 4.
        start < 0f -> {
            measure.getSegment(measure.length + start, measure.length, this, true)
            measure.getSegment(0f, end, this, true)
        }
        else -> measure.getSegment(start, end, this, true)
    }
}

@Composable
fun MyIptvPremiumCard(
    isTv: Boolean,
    onOpenDetails: () -> Unit,
    restoreFocus: Boolean = false,
    onFocusRestored: () -> Unit = {}
) {
    val focusRequester = remember { FocusRequester() }

    LaunchedEffect(restoreFocus, isTv) {
        if (restoreFocus && isTv) {
            // Waits one frame so the focusRequester modifier is attached before focus is
            // requested. Requesting focus earlier can fail.
            withFrameNanos { }
            focusRequester.requestFocus()
            // Lets the caller clear restoreFocus. The effect reruns only when restoreFocus or isTv
            // changes.
            onFocusRestored()
        }
    }

    ProfilePremiumData { state, _ -> ProfilePremiumCompactContent(
        state = state,
        isTv = isTv,
        onOpenDetails = onOpenDetails,
        modifier = Modifier.focusRequester(focusRequester))
    }
}
