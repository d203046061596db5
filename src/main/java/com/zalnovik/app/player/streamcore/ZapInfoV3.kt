/*
 * Shows a channel-change banner that slides and fades in at the bottom-left, with the stream's
 * logo, number and title, the current program's title and elapsed-time bar, and the next program's
 * title with its local start time. The composable reads only its parameters, and each value is
 * kept with remember, keyed on the input it derives from. The two private helpers turn EPG time
 * strings into a 0–1 progress fraction and an HH:mm label, and fall back to 0 or an empty string
 * on any missing or unparsable input.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalnovik.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Zap info v3 - temporary channel-change banner (includes EPG progress bar + next program).
 */
@Composable
fun ZapInfoV3(
    visible: Boolean,
    stream: ContentStream?,
    program: com.zalnovik.app.player.streamcore.EPGProgram?,
    nextProgram: com.zalnovik.app.player.streamcore.EPGProgram?,
    modifier: Modifier = Modifier
) {
    // The enter and exit offsets are half the content height, so the banner moves only part of its
    // height while it fades; when visible is false, the whole tree below leaves composition.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(initialOffsetY = { it / 2 }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it / 2 }) + fadeOut()
    ) {
        // The Box fills the space it is given so that BottomStart can pin the card to the
        // lower-left corner and not the upper one.
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            // These colours are rebuilt on each recomposition of this scope; they are cheap value
            // objects, so no remember is used.
            val bg = Color(0xFF0E1116).copy(alpha = 0.85f)
            val accent = Color(0xFF58A6FF)
            val text = Color.White
            val textMuted = Color(0xFF8B949E)

            Card(
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = bg),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no stream, an empty model string is passed instead of null, so Coil
                    // gets a request that loads nothing and the 48dp-high slot still keeps its
                    // place in the row.
                    AsyncImage(
                        model = stream?.imageUrl ?: "",
                        contentDescription = stringResource(R.string.sc_player_cd_logo),
                        modifier = Modifier.height(48.dp),
                        contentScale = ContentScale.Fit
                    )

                    // padding(8.dp) on an empty Spacer gives a 16dp gap on each axis, because the
                    // padding applies to both sides.
                    Spacer(Modifier.padding(8.dp))

                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Falls back from channel number to id to an empty string, so the
                            // accent label can be blank but is never missing.
                            Text(
                                text = (stream?.channelNumber?.toString() ?: stream?.id ?: ""),
                                color = accent,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.padding(horizontal = 6.dp))
                            Text(
                                text = stream?.title ?: "Unknown",
                                color = text,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // Progress is worked out once for each program value and kept until
                        // program changes, so the bar does not move forward by itself while the
                        // same program stays on screen.
                        val (progress01, nowText) = remember(program) {
                            val p = computeProgress(program)
                            val t = program?.title ?: "No program info"
                            p to t
                        }

                        Text(
                            text = nowText,
                            color = text,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // EPG progress bar (small)
                        val progress01Clamped = remember(progress01) { { progress01 } }

                        // The lambda form of progress is used, and it returns the value already
                        // remembered for this program.
                        LinearProgressIndicator(
                            progress = progress01Clamped,
                            modifier = Modifier.height(3.dp),
                            color = accent,
                            trackColor = Color.White.copy(alpha = 0.20f)
                        )

                        // The line is built only when nextProgram changes; the start-time part and
                        // its separator are left out whenever formatStartTime returns a blank
                        // string.
                        val nextLine = remember(nextProgram) {
                            val nt = nextProgram?.title ?: "No upcoming info"
                            val startLabel = formatStartTime(nextProgram)
                            if (startLabel.isNotBlank()) "Next: ${nt}  •  $startLabel" else "Next: $nt"
                        }

                        Text(
                            text = nextLine,
                            color = textMuted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

/**
 * Returns the fraction of the program that has elapsed; for example, a 60-minute slot that began
 * 15 minutes ago gives 900000 / 3600000 = 0.25.
 */
private fun computeProgress(now: EPGProgram?): Float {
    if (now == null) return 0f
    // Instant.parse takes ISO-8601 UTC instants only, and any other format lands here as 0 and not
    // as an exception.
    val start = runCatching { Instant.parse(now.startTime) }.getOrNull() ?: return 0f
    val end = runCatching { Instant.parse(now.endTime) }.getOrNull() ?: return 0f
    // A start equal to end passes this check, and the coerceAtLeast(1L) below then keeps the
    // division from dividing by zero.
    if (end.isBefore(start)) return 0f

    val now0 = Instant.now()
    val total = (end.toEpochMilli() - start.toEpochMilli()).coerceAtLeast(1L)
    // A program that has not started yet gives a negative elapsed time, which is raised to 0 so
    // the bar shows empty.
    val elapsed = (now0.toEpochMilli() - start.toEpochMilli()).coerceAtLeast(0L)

    // Once the program has ended, elapsed is more than total, so the result is capped at 1 (a full
    // bar).
    return (elapsed.toFloat() / total.toFloat()).coerceIn(0f, 1f)
}

/**
 * Returns the next program's start in the device's time zone as HH:mm, or an empty string when
 * there is no program or its start is not an ISO-8601 instant.
 */
private fun formatStartTime(next: EPGProgram?): String {
    if (next == null) return ""
    val instant = runCatching { Instant.parse(next.startTime) }.getOrNull() ?: return ""
    // The formatter gets a zone because an Instant has no calendar fields of its own; without
    // withZone, formatting the hour would throw.
    val fmt = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    return fmt.format(instant)
}
