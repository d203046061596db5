package com.zalnovik.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PremiumGold = Color(0xFFE6BC62)

private fun qrStateOf(state: MutableState<PremiumQrState>) = state.value

private fun profilePremiumActionClick(
    state: ProfilePremiumState,
    compact: Boolean,
    onConnect: () -> Unit,
    onBrowser: () -> Unit,
    qrState: MutableState<PremiumQrState>
) {
    // The action depends on both the premium state and the compact flag, so the same state can
    // lead to a different action on a compact layout.
    when (profilePremiumAction(state, compact)) {
        ProfilePremiumAction.CONNECT -> onConnect()
        // The QR action triggers no callback. It replaces the held QR state with the result of
        // open() applied to the value current at click time.
        ProfilePremiumAction.QR -> setQrState(qrState, qrStateOf(qrState).open())
        ProfilePremiumAction.BROWSER -> onBrowser()
        // NONE makes the click do nothing, while the button itself stays clickable.
        ProfilePremiumAction.NONE -> Unit
    }
}

@Composable
private fun PremiumDetailRow(title: String, value: String, icon: ImageVector) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon has a null content description because the title text next to it already labels
        // the row.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = PremiumGold.copy(0.8f))
        // The title and value take equal weights, so each gets half the row and the value is
        // pushed to the right edge.
        Text(title, Modifier.weight(1f), color = Color.White.copy(0.6f), fontSize = 14.sp)
        Text(value, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, textAlign = TextAlign.End)
    }
}

@Composable
private fun PremiumDetailButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Focus is tracked per button instance so that the border width, border alpha, container
    // colour and content colour all switch together when focus moves.
    var isButtonFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp).onFocusChanged { isButtonFocused = it.isFocused }
            .border(if (isButtonFocused) 2.dp else 1.dp, PremiumGold.copy(if (isButtonFocused) 1f else 0.35f), shape),
        shape = shape,
        colors = ButtonDefaults.buttonColors(containerColor = if (isButtonFocused) PremiumGold else Color(0xFF29272A), contentColor = if (isButtonFocused) Color(0xFF17171B) else PremiumGold)
    ) { Text(text) }
}
