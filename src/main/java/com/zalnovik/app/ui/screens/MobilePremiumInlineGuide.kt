/*
 * Adds a one-channel programme guide to an enclosing lazy list. The guide has a header with
 * selectable dates, then a loading row, an error with retry, an empty message or one row per
 * programme. mobileInlineDates takes its date range from the channel's archive settings.
 * mobileInlineAction decides whether each programme can be watched live, from the archive or not
 * at all. The guide reads loading, error, programs and selectedDate from MobileInlineGuideState
 * and writes back through switchDate and retry, and a tap passes the programme and its action to
 * onWatch.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Spacing of the inline guide rows. */
internal object mobileSpace {
    val md = 16.dp
}

/**
 * Lists today first and then earlier days, one per step. Without an archive, or with archiveDays
 * of zero or less, only today is returned. An archive channel with archiveDays 3 on 10 May yields
 * 10, 9 and 8 May.
 */
internal fun mobileInlineDates(channel: PremiumChannel, today: LocalDate): List<LocalDate> {
    val backDays = if (channel.archive) channel.archiveDays.coerceAtLeast(1) else 1
    return (0 until backDays).map { today.minusDays(it.toLong()) }
}

/**
 * The checks run in order, so a programme on air is always LIVE. A finished programme can be
 * ARCHIVE only if it has a non-blank dvrUri and its channel has an archive with positive depth.
 * Every other programme, including future ones, gets NONE.
 */
internal fun mobileInlineAction(channel: PremiumChannel, program: PremiumProgram, clock: Long): MobileProgramAction = when {
    program.isNow(clock) -> MobileProgramAction.LIVE
    program.endTimeMs < clock && !program.dvrUri.isNullOrBlank() && channel.archive && channel.archiveDays > 0 -> {
        // Catch-up is offered only for programmes that started within the channel's archive depth.
        val periodStart = Instant.ofEpochMilli(clock).atZone(ZoneId.systemDefault()).toLocalDate().minusDays(channel.archiveDays.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The cutoff is midnight, in the device zone, archiveDays before the clock's date. With
        // the clock at 15:00 on 10 May and archiveDays 3, the cutoff is 7 May 00:00, so a
        // programme starting 6 May 23:30 gets NONE.
        if (program.startTimeMs >= periodStart) MobileProgramAction.ARCHIVE else MobileProgramAction.NONE
    }
    else -> MobileProgramAction.NONE
}

/**
 * The header item is always added. With a null channel there is no date row and every programme
 * row gets NONE, so no row is clickable.
 */
internal fun LazyListScope.mobileInlineGuide(
    channel: PremiumChannel?,
    state: MobileInlineGuideState,
    archive: PremiumProgram?,
    clock: Long,
    onWatch: (PremiumProgram, MobileProgramAction) -> Unit,
) {
    item(key = "guide-dates") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
        ) {
            Text(
                text = "ПРОГРАММА",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MobileGold,
            )
            if (channel != null) {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are the dates' ISO strings, which are unique because each date in the
                    // list differs. Tapping the already selected date does not call switchDate.
                    items(
                        items = mobileInlineDates(channel, LocalDate.now()),
                        key = { it.toString() },
                    ) { date ->
                        TextButton(
                            onClick = { if (state.selectedDate != date) state.switchDate(date) },
                            modifier = Modifier.semantics { role = Role.Button; contentDescription = "Архив за ${date.format(DateTimeFormatter.ofPattern("dd.MM"))}" },
                        ) {
                            // The selected date is marked twice, by a trailing dot and by the gold
                            // colour.
                            Text("${date.format(DateTimeFormatter.ofPattern("dd.MM"))}${if (date == state.selectedDate) "  •" else ""}", color = if (date == state.selectedDate) MobileGold else Color.LightGray)
                        }
                    }
                }
            }
        }
    }
    when {
        // The branch order gives loading priority over error, and error over an empty list. While
        // loading, the old programme rows are not shown.
        state.loading -> item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(mobileSpace.md)
                    .semantics {
                        // Polite lets screen readers announce the loading state without cutting
                        // off current speech.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = "Загрузка программы"
                    },
                horizontalArrangement = Arrangement.spacedBy(mobileSpace.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(color = MobileGold, modifier = Modifier.size(20.dp))
                Text("Загружаем программу…", color = Color.LightGray)
            }
        }

        state.error != null -> item {
            Column(Modifier.padding(16.dp)) {
                // error is read again inside the item lambda, so the code falls back to empty text
                // instead of asserting non-null.
                Text(state.error ?: "", color = Color.LightGray)
                // Retry is signalled by incrementing the state's counter, not through a callback.
                TextButton(onClick = { state.retry += 1 }) { Text("Повторить", color = MobileGold) }
            }
        }

        state.programs.isEmpty() -> item {
            Text("На этот день программа пока не опубликована", modifier = Modifier.padding(mobileSpace.md), color = Color.LightGray)
        }

        else -> items(
            items = state.programs,
            key = { "program|${it.identityKey}" },
        ) { program ->
            val action = channel?.let { mobileInlineAction(it, program, clock) } ?: MobileProgramAction.NONE
            // A row is highlighted when it matches the currently selected archive programme
            // exactly.
            val archiveSelected = archive?.matchesExact(program) == true
            Column {
                // Clicks are enabled from the action computed with clock. On a click the action is
                // recomputed with the current time, so a programme that ended after clock was
                // taken is not reported as LIVE.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (archiveSelected) MobileGold.copy(alpha = 0.16f) else Color.Transparent)
                        .clickable(enabled = action != MobileProgramAction.NONE) { channel?.let { onWatch(program, mobileInlineAction(it, program, System.currentTimeMillis())) } }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Start time is shown as 24-hour time in the device zone.
                    Text(Instant.ofEpochMilli(program.startTimeMs).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm")), color = MobileGold)
                    // Rows that cannot be watched have their titles dimmed.
                    Text(program.title, modifier = Modifier.weight(1f), color = if (action == MobileProgramAction.NONE) Color.Gray else Color.White)
                    // Badge priority is LIVE, then the archive selection, then upcoming. A past
                    // programme that is not selected gets no badge.
                    when {
                        program.isNow(clock) -> Text("LIVE", color = MobileGold, style = MaterialTheme.typography.labelSmall)
                        archiveSelected -> Text("АРХИВ", color = MobileGold, style = MaterialTheme.typography.labelSmall)
                        program.isFuture(clock) -> Text("Скоро", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // A divider follows every row, including the last.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 1.dp, color = Color.White.copy(alpha = 0.12f))
            }
        }
    }
}
