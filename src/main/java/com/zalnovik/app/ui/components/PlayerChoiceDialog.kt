/*
 * Shows a modal dialog that asks the user to pick one of two playback options, sized and styled
 * differently for TV and touch devices, with a short fade-and-scale entrance. PlayerChoiceDialog
 * holds three focus requesters and links them into a vertical loop (close, option one, option two,
 * back to close), so D-pad navigation wraps. On TV it moves focus to option one once the dialog
 * has drawn a frame. PlayerChoiceOption tracks its own focus to decide highlighting and passes
 * clicks to the caller's callbacks, while back press, outside tap and the close button all call
 * onDismiss.
 */
package com.zalnovik.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalnovik.app.ui.theme.NetflixRed

@Composable
fun PlayerChoiceDialog(
    isTv: Boolean,
    onDismiss: () -> Unit,
    onPlayerOne: () -> Unit,
    onPlayerTwo: () -> Unit
) {
    // The requesters are remembered so the same instances survive recomposition, because the
    // focusProperties lambdas below point at them to define the up and down moves.
    val playerOneFocus = remember { FocusRequester() }
    val playerTwoFocus = remember { FocusRequester() }
    val closeFocus = remember { FocusRequester() }
    // visible starts false and is set to true only inside the dialog's effect, so appearance
    // animates from 0 to 1 over 180 ms rather than starting at its final value.
    var visible by remember { mutableStateOf(false) }
    val appearance by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(180),
        label = "playerChoiceAppearance"
    )
    val configuration = LocalConfiguration.current

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = false)
    ) {
        // Keyed on Unit, so it runs once each time the dialog enters composition. Waiting one
        // frame lets the option's focusRequester modifier attach before requestFocus is called on
        // it.
        LaunchedEffect(Unit) {
            visible = true
            withFrameNanos { }
            // Touch devices get no initial focus; there the recommended option is highlighted by
            // PlayerChoiceOption instead.
            if (isTv) playerOneFocus.requestFocus()
        }

        Column(
            modifier = Modifier
                .padding(12.dp)
                .widthIn(max = if (isTv) 500.dp else 380.dp)
                .fillMaxWidth()
                .heightIn(max = (configuration.screenHeightDp - 48).coerceAtLeast(160).dp)
                .graphicsLayer {
                    // The scale runs from 0.97 to 1.0 together with alpha. For example, appearance
                    // 0.5 gives 0.97 + 0.015 = 0.985.
                    alpha = appearance
                    scaleX = 0.97f + 0.03f * appearance
                    scaleY = 0.97f + 0.03f * appearance
                }
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFF151518))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                .verticalScroll(rememberScrollState())
                .padding(if (isTv) 18.dp else 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Выберите плеер", modifier = Modifier.weight(1f), color = Color.White, fontSize = if (isTv) 22.sp else 20.sp, fontWeight = FontWeight.Bold)
                // This state is local to the header row and only switches the close button's
                // border between 2 dp red and 0 dp transparent.
                var closeFocused by remember { mutableStateOf(false) }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .size(48.dp)
                        .focusRequester(closeFocus)
                        .focusProperties { down = playerOneFocus }
                        .onFocusChanged { closeFocused = it.isFocused }
                        .border(width = if (closeFocused) 2.dp else 0.dp, color = if (closeFocused) NetflixRed else Color.Transparent, shape = RoundedCornerShape(12.dp))
                ) { Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White) }
            }

            // Up from option one goes to close, and down goes to option two. Together with close's
            // down link, this closes the focus loop.
            PlayerChoiceOption(
                title = "Плеер 1",
                subtitle = "HD \u00b7 Для слабых устройств",
                isRecommended = true,
                isTv = isTv,
                modifier = Modifier
                    .focusRequester(playerOneFocus)
                    .focusProperties { up = closeFocus; down = playerTwoFocus },
                onClick = onPlayerOne
            )
            // Down from option two wraps to the close button instead of stopping at the last
            // option.
            PlayerChoiceOption(
                title = "Плеер 2",
                subtitle = "Альтернативный просмотр",
                isRecommended = false,
                isTv = isTv,
                modifier = Modifier
                    .focusRequester(playerTwoFocus)
                    .focusProperties { up = playerOneFocus; down = closeFocus },
                onClick = onPlayerTwo
            )
        }
    }
}

@Composable
private fun PlayerChoiceOption(
    title: String,
    subtitle: String,
    isRecommended: Boolean,
    isTv: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // On TV only focus highlights an option. On touch, the recommended option is always
    // highlighted, and focus only thickens the border from 1 dp to 2 dp.
    val highlighted = focused || (!isTv && isRecommended)
    // The caller's modifier comes first so its focusRequester and focusProperties act on the focus
    // target that clickable adds further down. onFocusChanged sits before clickable for the same
    // reason, so it sees that target's focus.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (isTv) 78.dp else 72.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(12.dp))
            .background(if (highlighted) NetflixRed.copy(alpha = 0.16f) else Color(0xFF212126))
            .border(if (focused) 2.dp else 1.dp, if (highlighted) NetflixRed else Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = if (isTv) 14.dp else 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative; a null contentDescription keeps screen readers from announcing
        // it.
        Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(if (isTv) 28.dp else 24.dp), tint = Color.White)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = if (isTv) 20.sp else 17.sp, fontWeight = FontWeight.SemiBold)
                // The badge appears only for the recommended option and scales its font with isTv
                // like the title.
                if (isRecommended) Text("Рекомендуем", modifier = Modifier.background(Color(0xFF123A23), RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color(0xFF86EFAC), fontSize = if (isTv) 12.sp else 10.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(subtitle, color = Color(0xFFC5C5CE), fontSize = if (isTv) 15.sp else 13.sp)
        }
    }
}
