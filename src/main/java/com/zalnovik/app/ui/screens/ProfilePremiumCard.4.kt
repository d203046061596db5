package com.zalnovik.app.ui.screens

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

// Premium edge modifier: runs a spark around the rounded card border, pausing while the
// lifecycle is not resumed or system animations are turned off.
@Composable
private fun Modifier.premiumEdge(
  cornerRadius: Dp,
  visible: Boolean,
): Modifier {
  val progress = remember { Animatable(0f) }
  val lifecycleOwner = LocalLifecycleOwner.current
  var resumed by remember {
    mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
  }
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, _ ->
      resumed = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
  }
  val context = LocalContext.current
  // An animator duration scale of zero means system animations are off; a missing setting counts
  // as 1, so motion is on.
  var motionEnabled by remember {
    mutableStateOf(
      Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
      ) > 0f,
    )
  }
  DisposableEffect(context) {
    val handler = Handler(Looper.getMainLooper())
    // The observer runs on the main looper so the state write happens on the UI thread.
    val observer = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        motionEnabled = Settings.Global.getFloat(
          context.contentResolver,
          Settings.Global.ANIMATOR_DURATION_SCALE,
          1f,
        ) > 0f
      }
    }
    context.contentResolver.registerContentObserver(
      Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
      false,
      observer,
    )
    onDispose { context.contentResolver.unregisterContentObserver(observer) }
  }

  // Restarting on either key snaps back to zero, so a paused or disabled spark never stays stuck
  // midway.
  LaunchedEffect(resumed, motionEnabled) {
    progress.snapTo(0f)
    if (!premiumSparkMoves(resumed, motionEnabled)) return@LaunchedEffect
    while (true) {
      // One lap takes 3 seconds at constant speed, then the spark stays hidden for 2 seconds
      // before the next lap.
      progress.animateTo(1f, tween(3_000, easing = LinearEasing))
      delay(2_000)
      progress.snapTo(0f)
    }
  }

  val draw: CacheDrawScope.() -> DrawResult = remember(cornerRadius, visible, progress) {
    {
      val stroke = 3.dp.toPx()
      // The radius is clamped to between zero and half the shorter side less the stroke, so
      // opposite corners never overlap on small cards; a 40 px high card with a 3 px stroke allows
      // at most 17 px.
      val radius = (cornerRadius.toPx() - stroke).coerceIn(
        0f,
        (size.minDimension / 2f - stroke).coerceAtLeast(0f),
      )
      val inset = stroke
      val border = Path().apply {
        val left = inset
        val top = inset
        val right = size.width - inset
        val bottom = size.height - inset
        // 0.5522848 times the radius is the standard cubic Bezier handle length for a quarter
        // circle, so each corner closely matches a true arc.
        val kappa = radius * 0.5522848f
        moveTo(left + radius, top)
        lineTo(right - radius, top)
        cubicTo(right - radius + kappa, top, right, top + radius - kappa, right, top + radius)
        lineTo(right, bottom - radius)
        cubicTo(
          right,
          bottom - radius + kappa,
          right - radius + kappa,
          bottom,
          right - radius,
          bottom,
        )
        lineTo(left + radius, bottom)
        cubicTo(
          left + radius - kappa,
          bottom,
          left,
          bottom - radius + kappa,
          left,
          bottom - radius,
        )
        lineTo(left, top + radius)
        cubicTo(
          left,
          top + radius - kappa,
          left + radius - kappa,
          top,
          left + radius,
          top,
        )
        close()
      }
      // The path is measured as closed so lengths include the closing edge and the wrap point
      // lines up with the start at the top left.
      val measure = PathMeasure().apply { setPath(border, true) }
      val segment = Path()
      onDrawWithContent {
        drawContent()
        // Content is always drawn; only the spark depends on visibility, lifecycle and motion
        // settings.
        if (!visible || !premiumSparkMoves(resumed, motionEnabled)) return@onDrawWithContent

        val strokeWidth = 3.dp.toPx()
        val length = measure.length
        // The spark covers 2.2% of the perimeter; on a 1000 px border that is 22 px.
        val spark = length * 0.022f
        val start = length * progress.value
        val end = start + spark
        var drawSpark: (Float, Float) -> Unit = drawSpark@{
          skipStart: Float,
          skipEnd: Float,
          ->
          val minGap = strokeWidth * 2.5f
          val gap = skipEnd - skipStart
          // Pieces no longer than 2.5 stroke widths are skipped, so the wrap seam never shows a
          // dot from round caps alone.
          if (gap <= minGap) return@drawSpark
          // Short pieces are trimmed by half the minimum gap at each end, longer ones by the full
          // gap, and never by more than half the piece, so stop always stays at or after start.
          val edgeInset = (if (gap < minGap * 4f) minGap * 0.5f else minGap)
            .coerceAtMost(gap / 2f)
          segment.rewind()
          measure.getSegment(
            startDistance = skipStart + edgeInset,
            stopDistance = skipEnd - edgeInset,
            destination = segment,
            startWithMoveTo = true,
          )
          drawPath(
            segment,
            brush = BrushCatalog.premiumSpark(),
            alpha = 0.28f,
            style = Stroke(
              width = strokeWidth * 1.8f,
              cap = StrokeCap.Round,
              join = StrokeJoin.Round,
            ),
          )
          drawPath(
            segment,
            brush = BrushCatalog.premiumSpark(),
            alpha = 0.95f,
            style = Stroke(
              width = strokeWidth,
              cap = StrokeCap.Round,
              join = StrokeJoin.Round,
            ),
          )
        }
        // A spark that runs past the end of the closed path is split in two, one piece up to the
        // end and one from zero, so it wraps across the start point instead of being cut off.
        if (end <= length) {
          drawSpark(start, end)
        }
        else {
          val wrappedEnd = end - length
          drawSpark(start, length)
          drawSpark(0f, wrappedEnd)
        }
      }
    }
  }
  return drawWithCache(draw)
}
