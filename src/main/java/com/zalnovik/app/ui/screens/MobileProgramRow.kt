/*
 * Renders one program entry of a channel guide list as a clickable column showing its start time,
 * title and a LIVE or archive marker. The class takes the list, formatter, colors and shared
 * mutable state once, and invoke is then called per lazy-list index. Clicking stores the program
 * in the shared detail state. The branded flag switches padding, font weight, typography and
 * colors between two looks.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalnovik.app.data.premium.PremiumChannel
import com.zalnovik.app.data.premium.PremiumProgram
import java.text.SimpleDateFormat

private class MobileProgramRow(
    private val items: List<PremiumProgram>,
    private val branded: Boolean,
    private val detail: MutableState<PremiumProgram?>,
    private val time: SimpleDateFormat,
    private val accent: Color,
    private val channel: com.zalnovik.app.data.premium.PremiumChannel,
    private val clock: MutableLongState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, otherwise the list lookup throws.
        val program = items[index]
        // Tapping anywhere in the row sets detail to this program, so whatever observes that state
        // can show it.
        Column(
            modifier = Modifier.fillMaxWidth().clickable { detail.value = program }
                .padding(horizontal = if (branded) 8.dp else 12.dp, vertical = if (branded) 10.dp else 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // DateFormat.format accepts a Number and treats it as epoch milliseconds; the pattern
            // and time zone come from the caller's formatter.
            Text(
                time.format(program.startTimeMs),
                color = accent,
                fontWeight = if (branded) androidx.compose.ui.text.font.FontWeight.Bold else null,
                style = if (branded) MaterialTheme.typography.labelLarge else LocalTextStyle.current
            )
            Text(
                program.title,
                modifier = Modifier.padding(top = if (branded) 3.dp else 0.dp),
                color = Color.White,
                style = if (branded) MaterialTheme.typography.bodyMedium else LocalTextStyle.current
            )
            // Reading clock.longValue here makes the row recompose when the clock changes, so the
            // marker can update without new program data; any other action shows nothing.
            when (mobileProgramAction(channel, program, clock.longValue)) {
                MobileProgramAction.LIVE -> Text("LIVE", color = accent, style = MaterialTheme.typography.labelSmall)
                MobileProgramAction.ARCHIVE -> Text("Доступен архив", modifier = Modifier.padding(top = if (branded) 3.dp else 0.dp), color = if (branded) IptvMuted else Color(0xFFBCC3D0), style = MaterialTheme.typography.labelSmall)
                else -> Unit
            }
        }
        // The divider sits after the column, outside its clickable area.
        HorizontalDivider(color = if (branded) Color.White.copy(alpha = 0.07f) else Color(0xFF242936))
    }
}
