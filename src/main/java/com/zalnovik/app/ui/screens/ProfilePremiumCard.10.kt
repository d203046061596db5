package com.zalnovik.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalnovik.app.utils.createQrBitmap
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast

private val PremiumGold = Color(0xFFE6BC62)

@Composable
private fun PremiumPartnerQrDialog(onDismiss: () -> Unit) {
    val closeFocus = remember { FocusRequester() }
    val qrBitmap = remember { createQrBitmap(premiumRenewalDestination().url, 640, 4).asImageBitmap() }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LaunchedEffect(Unit) { closeFocus.requestFocus() }
        BoxWithConstraints(
            modifier = Modifier
                .safeDrawingPadding()
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .background(Color(0xFF222226), RoundedCornerShape(20.dp))
                .padding(24.dp),
        ) {
            // QR side: at most 300dp, shrunk to fit the dialog height, never below 160dp.
            val qrSize = minOf(300.dp, maxHeight - 48.dp).coerceAtLeast(160.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    bitmap = qrBitmap,
                    contentDescription = "QR-код продления IPTV Premium",
                    modifier = Modifier.size(qrSize).background(Color.White),
                )
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(premiumRenewalDestination().label, color = PremiumGold, fontSize = 22.sp)
                    Text(
                        "Отсканируйте QR-код телефоном, войдите в личный кабинет и продлите подписку",
                        color = Color.White,
                    )
                    Text(
                        "Оплата проходит в личном кабинете партнёра",
                        color = Color.White.copy(alpha = 0.7f),
                    )
                    // Focus stays on the close button whichever direction is pressed.
                    PremiumDetailButton(
                        "Закрыть",
                        Modifier
                            .focusRequester(closeFocus)
                            .focusProperties { up = closeFocus; down = closeFocus; left = closeFocus; right = closeFocus },
                        onDismiss,
                    )
                }
            }
        }
    }
}
