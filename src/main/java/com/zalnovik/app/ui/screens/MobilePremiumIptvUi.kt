package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

val MobileGold = Color(0xFFFFC857)

@Composable
private fun MobilePlayerOverlay(
    channel: PremiumChannel,
    closable: Boolean,
    loading: Boolean,
    error: String?,
    onClose: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Spinner and error message can be shown together, since neither check excludes the other.
        if (loading) {
            CircularProgressIndicator(color = MobileGold)
        }
        error?.let { message ->
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(
                    text = message,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                if (closable) {
                    TextButton(onClick = onClose) {
                        Text("Закрыть", color = MobileGold)
                    }
                }
            }
        }
        // The top-end close button is drawn whenever closable is true, even when the error column
        // shows its own close button.
        if (closable) {
            TextButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
            ) {
                Text("× Закрыть", color = Color.White)
            }
        }
    }
}

@Composable
private fun MobileErrorState(message: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(message, color = Color.White)
        TextButton(onClick = retry) {
            Text("Повторить", color = MobileGold)
        }
    }
}

fun mobileProgramAction(
    channel: PremiumChannel,
    program: PremiumProgram,
    now: Long
): MobileProgramAction {
    // A program on air now counts as live before any archive check, even when its start lies
    // inside the archive window.
    if (program.isNow(now)) return MobileProgramAction.LIVE
    // Start of the oldest day still covered by the channel's archive, counted from the day of `now`
    val window = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
        .minusDays(channel.archiveDays.toLong())
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    // Archive only for programs that have fully ended, on a channel with archive enabled and a
    // positive day count, and that started on or after the window start. A program still running
    // is caught by the isNow check above, so it never reaches here.
    return if (program.endTimeMs <= now && channel.archive && channel.archiveDays > 0 && program.startTimeMs >= window) {
        MobileProgramAction.ARCHIVE
    } else {
        MobileProgramAction.NONE
    }
}

fun mobileGuideDates(
    channel: PremiumChannel,
    today: LocalDate,
    programs: List<PremiumProgram>
): List<LocalDate> {
    // With archive off or a negative count only today is listed; with archiveDays = 3, base holds
    // today and the three days before it.
    val days = if (channel.archive) channel.archiveDays.coerceAtLeast(0) else 0
    val base = (0..days).map { today.minusDays(it.toLong()) }
    // Upcoming days that have scheduled programs
    val scheduled = programs
        .map { Instant.ofEpochMilli(it.startTimeMs).atZone(ZoneId.systemDefault()).toLocalDate() }
        .filter { it >= today }
    // Today can appear in both base and scheduled, so distinct removes the repeat; the list runs
    // newest first, with future days at the top.
    return (base + scheduled).distinct().sortedDescending()
}

/**
 * Back from the program menu returns to the channel list; any other menu, or null, gives null.
 */
fun mobilePlayerBack(menu: String?): String? = if (menu == "Программа") "Каналы" else null
