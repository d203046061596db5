package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Initial focus when the guide becomes visible: move focus to the selected
 * date — or, if there are no dates, to the category list. `isVisible` is the
 * guide's current visibility; `initialDateFocused` records whether the initial
 * focus has already been applied; `dateScroll` is reset to `0` before focusing;
 * `guideDate`/`dates`/`dateFocus`/`availableGuideDates` serve
 * `focusSelectedDate(...)`.
 */
private suspend fun focusInitialDate(
    isVisible: Boolean,
    dates: List<String>,
    dateScroll: ScrollState,
    categoryListFocus: FocusRequester,
    initialDateFocused: MutableState<Boolean>,
    guideDate: String,
    dateFocus: Map<String, FocusRequester>,
    availableGuideDates: List<String>,
) {
    // Hiding resets the flag, so the next time the guide is shown the initial focus runs again.
    if (!isVisible) {
        initialDateFocused.value = false
        return
    }
    if (initialDateFocused.value) return
    // Waits 100 ms so the date chips can be laid out and their requesters attached before focus is
    // requested.
    delay(100)
    if (dates.isEmpty()) {
        categoryListFocus.requestFocus()
    } else {
        dateScroll.scrollTo(0)
        focusSelectedDate(
            guideDate = guideDate,
            dates = dates,
            dateFocus = dateFocus,
            availableGuideDates = availableGuideDates,
        )
        // The flag is set only when dates exist, so with no dates each call moves focus to the
        // category list again.
        initialDateFocused.value = true
    }
}
