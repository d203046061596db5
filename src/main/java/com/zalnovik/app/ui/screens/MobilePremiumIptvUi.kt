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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.material3.ExperimentalMaterial3Api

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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProgramDetailsSheet(program: PremiumProgram, action: MobileProgramAction, onDismiss: () -> Unit, onWatch: () -> Unit) {
    val density = LocalDensity.current
    val insets = WindowInsets.safeDrawing
    val configuration = LocalConfiguration.current
    // Top and bottom safe-drawing insets are summed in pixels and converted to dp, so they can be
    // subtracted from the screen height in dp.
    val systemVerticalInsets = with(density) { (insets.getTop(this) + insets.getBottom(this)).toDp() }
    // Sheet takes at most 90% of the screen height left by the system bars, capped at 640dp.
    val maxSheetHeight = minOf((configuration.screenHeightDp.dp - systemVerticalInsets).coerceAtLeast(0.dp) * 0.9f, 640.dp)
    // The formatter is kept across recompositions. It uses the default locale and time zone
    // captured at first composition, so the times show as 24-hour local clock values.
    val formatter = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = 560.dp,
        containerColor = Color(0xFF171C27),
        contentWindowInsets = { WindowInsets.safeDrawing }
    ) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = maxSheetHeight).testTag("program-details").padding(horizontal = 16.dp)
        ) {
            BottomSheetDefaults.DragHandle(Modifier.align(Alignment.CenterHorizontally))
            Text(program.title, color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Start and end are epoch milliseconds. For example, a program from 18:00 to 19:30
            // local time shows as "18:00 – 19:30".
            Text("${formatter.format(program.startTimeMs)} – ${formatter.format(program.endTimeMs)}", color = MobileGold, modifier = Modifier.padding(top = 4.dp, bottom = 8.dp))
            // Keying on the program identity gives each program a fresh scroll state, so switching
            // programs starts the description at the top instead of keeping the old offset.
            key(program.identityKey) {
                // weight(fill = false) lets the description shrink to leave room for the time row
                // and the action below it under the height cap, without stretching when the text
                // is short.
                Column(Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(rememberScrollState()).testTag("program-description")) {
                    if (program.description.isNotBlank()) {
                        Text(program.description, color = Color.White, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(bottom = 12.dp))
                    }
                }
            }
            HorizontalDivider(color = Color(0xFF343A46))
            // With no action, the message tells an upcoming program apart from a past one that has
            // no archive. The check is against the current time when this recomposes.
            if (action == MobileProgramAction.NONE) {
                val message = if (program.isFuture(System.currentTimeMillis())) "Ещё не началось" else "Архив недоступен"
                Text(message, color = Color(0xFFBCC3D0), modifier = Modifier.padding(vertical = 12.dp))
            } else {
                Button(onClick = onWatch, modifier = Modifier.padding(vertical = 8.dp).fillMaxWidth().heightIn(min = 48.dp).testTag("program-action"), colors = ButtonDefaults.buttonColors(MobileGold, contentColor = Color.Black)) {
                    // Any action other than LIVE is treated as archive playback.
                    Text(if (action == MobileProgramAction.LIVE) "Смотреть LIVE" else "Архив")
                }
            }
        }
    }
}
