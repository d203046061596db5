package com.zalnovik.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalnovik.app.data.premium.PremiumProgram
import java.time.LocalDate

/**
 * Observable state of the inline guide for one alias: selected date, its programmes and load status.
 */
class MobileInlineGuideState(val alias: String, today: LocalDate) {
    var selectedDate by mutableStateOf(today)
    var programs by mutableStateOf<List<PremiumProgram>>(emptyList())
    /**
     * Starts true so the first frame shows loading before any fetch completes.
     */
    var loading by mutableStateOf(true)
    var error by mutableStateOf<String?>(null)
    /**
     * Counter bumped to request a reload of the same date; its value carries no meaning beyond
     * changing.
     */
    var retry by mutableIntStateOf(0)

    /** Shows the other day as loading until its programmes arrive. */
    fun switchDate(date: LocalDate) {
        selectedDate = date
        programs = emptyList()
        error = null
        loading = true
    }
}
