/*
 * Renders one day tab of a lazy list of program-guide dates, picking the date by index from a
 * fixed list. Every tab reads and writes the same shared date state: reading it decides whether
 * the tab is highlighted, and clicking writes to it. After a click the newly selected tab
 * highlights and the old one clears. The branded flag switches between a rounded, bordered accent
 * style and a plain gold-or-white style.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Day tab of the program guide; the tab matching the selected date is highlighted and selects its date on click. */
class MobileProgramGuideDateItem(
    private val items: List<java.time.LocalDate>,
    private val branded: Boolean,
    private val accent: Color,
    private val dateDelegate: MutableState<java.time.LocalDate?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Throws if the index lies outside the date list.
        val date = items.get(index)
        // The day and month names come from the Russian locale, then are uppercased with
        // locale-independent rules.
        val dateLabel =
                date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.forLanguageTag("ru")))
                    .uppercase(Locale.ROOT)
        // Branded selected tabs get accent text in bold, an accent border and a tinted fill;
        // unbranded selected tabs get black text on gold. Padding comes after clickable, so the
        // whole padded area responds to clicks.
        Text(text = dateLabel, color = if (date == dateDelegate.value) { if (branded) accent else Color.Black } else { if (branded) IptvMuted else Color.White }, style = MaterialTheme.typography.labelMedium, fontWeight = if (branded && date == dateDelegate.value) FontWeight.Bold else null, modifier = Modifier.fillMaxWidth().then(if (branded) Modifier.clip(RoundedCornerShape(12.dp)).border(width = 1.dp, color = if (date == dateDelegate.value) accent.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.07f), shape = RoundedCornerShape(12.dp)) else Modifier).background(if (date == dateDelegate.value) { if (branded) accent.copy(alpha = 0.12f) else MobileGold } else { if (branded) IptvPanel else Color.Transparent }).clickable { dateDelegate.value = date }.padding(horizontal = 8.dp, vertical = if (branded) 12.dp else 18.dp))
    }
}
