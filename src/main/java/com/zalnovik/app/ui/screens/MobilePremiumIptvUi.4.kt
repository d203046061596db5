package com.zalnovik.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalnovik.app.MyApplication
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.CancellationException


@Composable
fun MobileProgramGuide(
    channel: PremiumChannel,
    onBack: () -> Unit,
    isGold: Boolean = true,
    onWatch: (PremiumProgram, MobileProgramAction) -> Unit
) {
    val repository = MyApplication.instance.mobilePremiumEpgStore
    // Captured once, so "today" stays fixed for the lifetime of this composition even across
    // midnight; selectedDate resets to it when the channel changes.
    val repositoryDate = remember { LocalDate.now() }
    var selectedDate by remember(channel.alias) { mutableStateOf(repositoryDate) }
    var discovered by remember(channel.alias) { mutableStateOf(emptyList<PremiumProgram>()) }
    // Not keyed on channel.alias: the previous channel's list stays visible until the day effect
    // replaces it with the cached or loaded day.
    var programs by remember { mutableStateOf(emptyList<PremiumProgram>()) }
    var isLoading by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    var retryNonce by remember { mutableIntStateOf(0) }
    var selectedProgram by remember { mutableStateOf<PremiumProgram?>(null) }
    // Ticked every second so the per-program action and the row highlighting follow the wall clock
    // without reloading data.
    var clockMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit so the ticker starts once and is cancelled only when this composable leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            clockMillis = System.currentTimeMillis()
            delay(1_000)
        }
    }

    LaunchedEffect(channel.alias) {
        try {
            discovered = repository.loadCurrentPrograms(channel.alias)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Failures here are ignored; the selected-day load below reports errors.
        }
    }

    // Re-runs when the channel, the day or retryNonce changes; bumping retryNonce reloads the same
    // day. A newer key cancels the running load, so a stale day cannot overwrite the current one.
    LaunchedEffect(channel.alias, selectedDate, retryNonce) {
        // Show the cached day first; only show the spinner when nothing is cached.
        programs = repository.cachedDay(channel.alias, selectedDate.toString()) ?: emptyList()
        // Clears the spinner whenever the cache had anything, even if the fresh load is still
        // running; an empty cached day still shows it.
        isLoading = programs.isEmpty()
        errorText = null
        try {
            programs = repository.loadEpgDay(channel.alias, selectedDate.toString())
            // Merges the loaded day into the day list source, keeping the first copy for each
            // identityKey so a program seen in both the current and the day load appears once.
            discovered = (discovered + programs).distinctBy(PremiumProgram::identityKey)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            errorText = "Не удалось загрузить программу"
        } finally {
            isLoading = false
        }
    }

    // Closes the details sheet first when one is open; leaving the guide is decided by
    // backFromGuide.
    BackHandler {
        backFromGuide(
            onBack = onBack,
            selectedProgram = selectedProgram,
            setSelectedProgram = { selectedProgram = it }
        )
    }

    // Remembered so the formatter is not rebuilt on every recomposition; SimpleDateFormat is not
    // thread-safe, so it must only be used from composition.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    val gold = if (isGold) IptvGold else MobileGold

    Column(
        Modifier
            .fillMaxSize()
            .background(if (isGold) IptvBlack else Color(0xFF090B12))
            .safeDrawingPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (isGold) 4.dp else 0.dp,
                    vertical = if (isGold) 8.dp else 0.dp
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isGold) {
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(
                        channel.name,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = if (isGold) MaterialTheme.typography.titleMedium else LocalTextStyle.current
                    )
                }
            } else {
                Text(channel.name, Modifier.weight(1f), color = Color.White, maxLines = 1)
            }
        }

        Row(
            Modifier
                .weight(1f)
                .padding(horizontal = if (isGold) 12.dp else 0.dp),
            verticalAlignment = Alignment.Top
        ) {
            LazyColumn(
                modifier = Modifier
                    .width(if (isGold) 88.dp else 108.dp)
                    .fillMaxHeight(),
                contentPadding = PaddingValues(vertical = if (isGold) 4.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(if (isGold) 6.dp else 0.dp)
            ) {
                guideListContent(
                    channel,
                    repositoryDate,
                    discovered,
                    isGold,
                    gold,
                    selectedDate,
                    { selectedDate = it },
                    this
                )
            }

            Column(Modifier.weight(1f).padding(start = if (isGold) 12.dp else 0.dp)) {
                if (isLoading) {
                    CircularProgressIndicator(Modifier.padding(16.dp), color = gold)
                }
                errorText?.let {
                    Text(it, color = Color.White)
                    TextButton(onClick = { retryNonce++ }) { Text("Повторить") }
                }
                // The empty message is shown only after loading ends without error, so it never
                // competes with the spinner or the retry button.
                if (!isLoading && errorText == null && programs.isEmpty()) {
                    Text("Программа отсутствует", Modifier.padding(16.dp), color = Color.White)
                }

                val programListState = rememberLazyListState()
                // Jumps back to the first program whenever another day is picked, since the list
                // state itself survives the day change.
                LaunchedEffect(selectedDate) {
                    programListState.scrollToItem(0)
                }

                LazyColumn(state = programListState) {
                    // identityKey keys the rows, so it must be unique within a day; duplicate keys
                    // make LazyColumn throw.
                    items(programs, key = { it.identityKey }) { program ->
                        guideDayContent(
                            program = program,
                            isGold = isGold,
                            format = format,
                            gold = gold,
                            channel = channel,
                            clockMillis = clockMillis,
                            onSelectProgram = { selectedProgram = it }
                        )
                    }
                }
            }
        }
    }

    selectedProgram?.let { program ->
        val action = mobileProgramAction(channel, program, clockMillis)
        ProgramDetailsSheet(
            program = program,
            action = action,
            onDismiss = { selectedProgram = null },
            onWatch = { watchFromGuide(channel, program, onWatch, setSelectedProgram = { selectedProgram = it }) }
        )
    }
}

// Back closes an open programme sheet first; with none open it leaves the guide.
private fun backFromGuide(
    onBack: () -> Unit,
    selectedProgram: PremiumProgram?,
    setSelectedProgram: (PremiumProgram?) -> Unit
) {
    if (selectedProgram != null) setSelectedProgram(null) else onBack()
}

// The sheet's watch button: the sheet closes and the programme goes to the caller with the action
// (live or archive) it has at this moment; a programme with no action plays nothing.
private fun watchFromGuide(
    channel: PremiumChannel,
    program: PremiumProgram,
    onWatch: (PremiumProgram, MobileProgramAction) -> Unit,
    setSelectedProgram: (PremiumProgram?) -> Unit
) {
    val action = mobileProgramAction(channel, program, System.currentTimeMillis())
    setSelectedProgram(null)
    if (action != MobileProgramAction.NONE) onWatch(program, action)
}

// The day column: today, the archive days and the scheduled days ahead, newest first.
private fun guideListContent(
    channel: PremiumChannel,
    today: LocalDate,
    programs: List<PremiumProgram>,
    isGold: Boolean,
    gold: Color,
    selectedDate: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    scope: LazyListScope
) {
    scope.items(mobileGuideDates(channel, today, programs), key = { it.toString() }) { date ->
        val selected = date == selectedDate
        Text(
            date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru"))).uppercase(Locale.ROOT),
            color = if (selected) { if (isGold) gold else Color.Black } else { if (isGold) IptvMuted else Color.White },
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (isGold && selected) FontWeight.Bold else null,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isGold) Modifier.clip(RoundedCornerShape(12.dp)).border(1.dp, if (selected) gold.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.07f), RoundedCornerShape(12.dp)) else Modifier)
                .background(if (selected) { if (isGold) gold.copy(alpha = 0.12f) else MobileGold } else { if (isGold) IptvPanel else Color.Transparent })
                .clickable { onSelectDate(date) }
                .padding(horizontal = 8.dp, vertical = if (isGold) 12.dp else 18.dp)
        )
    }
}

// One programme of the chosen day: start time, title and its LIVE / archive mark; a tap opens the sheet.
@Composable
private fun guideDayContent(
    program: PremiumProgram,
    isGold: Boolean,
    format: SimpleDateFormat,
    gold: Color,
    channel: PremiumChannel,
    clockMillis: Long,
    onSelectProgram: (PremiumProgram) -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable { onSelectProgram(program) }
            .padding(horizontal = if (isGold) 8.dp else 12.dp, vertical = if (isGold) 10.dp else 12.dp)
    ) {
        Text(
            format.format(program.startTimeMs),
            color = gold,
            fontWeight = if (isGold) FontWeight.Bold else null,
            style = if (isGold) MaterialTheme.typography.labelLarge else LocalTextStyle.current
        )
        Text(
            program.title,
            modifier = Modifier.padding(top = if (isGold) 3.dp else 0.dp),
            color = Color.White,
            style = if (isGold) MaterialTheme.typography.bodyMedium else LocalTextStyle.current
        )
        when (mobileProgramAction(channel, program, clockMillis)) {
            MobileProgramAction.LIVE -> Text("LIVE", color = gold, style = MaterialTheme.typography.labelSmall)
            MobileProgramAction.ARCHIVE -> Text("Доступен архив", modifier = Modifier.padding(top = if (isGold) 3.dp else 0.dp), color = if (isGold) IptvMuted else Color(0xFFBCC3D0), style = MaterialTheme.typography.labelSmall)
            else -> Unit
        }
    }
    HorizontalDivider(color = if (isGold) Color.White.copy(alpha = 0.07f) else Color(0xFF242936))
}
