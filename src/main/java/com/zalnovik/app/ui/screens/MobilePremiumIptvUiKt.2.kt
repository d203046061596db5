/*
 * Holds small accessors that read and write the program guide's Compose state holders, plus the
 * guide's back, date-list and action handlers. The selected-program state is shared: both the back
 * handler and the action handler clear it by passing null to mobileProgramGuideSetSelected. Date
 * headers read the chosen day from one state and write a tapped date back into it.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import java.time.LocalDate

internal fun mobileProgramGuideDate(dateState: MutableState<LocalDate?>): LocalDate? {
    return dateState.value
}

private fun mobileProgramGuideDayPrograms(programsState: MutableState<List<PremiumProgram>>): List<PremiumProgram> {
    return programsState.value
}

private fun mobileProgramGuideLoadedPrograms(programsState: MutableState<List<PremiumProgram>>): List<PremiumProgram> {
    return programsState.value
}

private fun mobileProgramGuideFlag(flagState: MutableState<Boolean>): Boolean {
    return flagState.value
}

private fun mobileProgramGuideSetFlag(flagState: MutableState<Boolean>, loaded: Boolean) {
    flagState.value = loaded
}

private fun mobileProgramGuideQuery(queryState: MutableState<String>): String {
    return queryState.value
}

private fun mobileProgramGuideIndex(indexState: MutableIntState): Int {
    return indexState.intValue
}

private fun mobileProgramGuideSelected(selectedState: MutableState<PremiumProgram?>): PremiumProgram? {
    return selectedState.value
}

internal fun mobileProgramGuideNow(nowState: MutableLongState): Long {
    return nowState.longValue
}

// Back closes the selected program first, and only leaves the guide when nothing is selected.
private fun mobileProgramGuideOnTap(onBack: () -> Unit, selectedState: MutableState<PremiumProgram?>) {
    if (mobileProgramGuideSelected(selectedState) != null) {
        mobileProgramGuideSetSelected(selectedState, null)
    } else {
        onBack()
    }
}

/**
 * Requires a non-null date, because date!! throws NullPointerException otherwise. Each header is
 * keyed by its date's string form, so mobileGuideDates must not return the same date twice, since
 * Compose lazy lists reject duplicate keys.
 */
private fun LazyListScope.mobileProgramGuideItems(
    channel: PremiumChannel,
    date: LocalDate?,
    programsState: MutableState<List<PremiumProgram>>,
    loaded: Boolean,
    now: Long,
    selectedDateState: MutableState<LocalDate?>,
) {
    // A header is marked selected when its date equals selectedDateState, and tapping it stores
    // that date there.
    items(
        items = mobileGuideDates(channel, date!!, mobileProgramGuideDayPrograms(programsState)),
        key = { it.toString() }
    ) { guideDate ->
        MobileProgramDateHeader(
            date = guideDate,
            selected = guideDate == selectedDateState.value,
            loaded = loaded,
            now = now,
            onClick = { selectedDateState.value = guideDate }
        )
    }
}

private fun mobileProgramGuideOnAction(
    channel: PremiumChannel,
    program: PremiumProgram,
    onProgramAction: (PremiumProgram, MobileProgramAction) -> Unit,
    selectedState: MutableState<PremiumProgram?>,
) {
    // Uses the wall clock at tap time, not the now state value.
    val action = mobileProgramAction(channel, program, System.currentTimeMillis())
    // A NONE result does nothing and keeps the selection. Any other action clears the selection
    // before the callback runs.
    if (action != MobileProgramAction.NONE) {
        mobileProgramGuideSetSelected(selectedState, null)
        onProgramAction(program, action)
    }
}
