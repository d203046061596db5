/*
 * Renders one row of the premium programme guide for the item at a given index, showing start and
 * end clock times, the title, an optional description and a status label. The caller supplies the
 * list, the index of the focused row and a formatter for millisecond timestamps, and a lazy list
 * item calls the instance like a function. The status and colours come from the current wall-clock
 * time and from focus, and focus overrides the time-based colours.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalnovik.app.data.premium.PremiumProgram

/** Programme cell of the premium EPG list. */
internal class EpgItemContent(
    private val items: List<PremiumProgram>,
    private val focusedIndex: Int,
    private val formatClock: (Long) -> String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Time is read once per composition, so the status label only changes when this cell
        // recomposes. isNow is checked before isPast, so a programme that matches both is shown as
        // current.
        val now = System.currentTimeMillis()
        val focused = index == focusedIndex
        val status = when {
            item.isNow(now) -> "Сейчас"
            item.isPast(now) -> "Архив"
            else -> "Дальше"
        }
        // The colour is chosen by comparing the label text, so renaming a label in the when above
        // must be matched here, or the label falls through to the muted colour.
        val statusColor = when (status) {
            "Сейчас" -> PremiumPlayerRed
            "Архив" -> PremiumPlayerGold
            else -> PremiumPlayerMuted
        }
        // A focused row gets a gold fill with a 3 dp red border. An unfocused current row gets a
        // 14% white fill and a half-transparent red border. Any other row gets a 6% white fill
        // with the line colour.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (focused) PremiumPlayerGold else Color.White.copy(
                        alpha = if (item.isNow(now)) 0.14f else 0.06f
                    )
                )
                .border(
                    width = if (focused) 3.dp else 1.dp,
                    color = when {
                        focused -> PremiumPlayerRed
                        item.isNow(now) -> PremiumPlayerRed.copy(
                            alpha = 0.55f
                        )
                        else -> PremiumPlayerLine
                    },
                    shape = RoundedCornerShape(14.dp)
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 82 dp width keeps the time column aligned across rows.
            Column(Modifier.width(82.dp)) {
                Text(
                    formatClock(item.startTimeMs),
                    color = if (focused) Color.Black else Color.White,
                    fontWeight = FontWeight.Black,
                    fontSize = 14.sp
                )
                Text(
                    formatClock(item.endTimeMs),
                    color = if (focused) Color.Black.copy(
                        alpha = 0.65f
                    ) else PremiumPlayerMuted,
                    fontSize = 10.sp
                )
            }
            // Weight 1f gives the title column whatever width remains after the time column, the
            // spacer and the status label.
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    color = if (focused) Color.Black else Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank description adds neither text nor spacer, so such rows are shorter.
                if (item.description.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        item.description,
                        color = if (focused) Color.Black.copy(
                            alpha = 0.68f
                        ) else PremiumPlayerMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Focus turns the label black so it stands out against the gold fill.
            Text(
                status,
                color = if (focused) Color.Black else statusColor,
                fontWeight = FontWeight.Black,
                fontSize = 10.sp
            )
        }
    }
}
