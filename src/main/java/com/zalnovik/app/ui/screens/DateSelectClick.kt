/*
 * Click handler that writes its fixed date into the shared date state when invoked.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class DateSelectClick(
    private val item: LocalDate,
    private val dateDelegate: MutableState<LocalDate>
) : Function0<Unit> {
override fun invoke()  {
dateDelegate.value = item 
    }
}
