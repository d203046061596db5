package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Premium details screen: its focus handling, its status block and its detail rows.
// Members used here but declared elsewhere:
// @Composable private fun PremiumSubscriptionStatus(state: ProfilePremiumState)
// @Composable private fun PremiumCrownBox(isTv: Boolean)
// @Composable private fun PremiumDetailRow(label: String, value: String, icon: ImageVector)
// @Composable private fun PremiumDetailButton(text: String, modifier: Modifier, onClick: () -> Unit)
// @Composable private fun PremiumPartnerQrDialog(onDismiss: () -> Unit)
// private fun handlePrimaryClick(state: ProfilePremiumState, isTv: Boolean, onConnect: () -> Unit, onRenew: () -> Unit, qrState: MutableState<PremiumQrState>)
private val PremiumGold = Color(0xFFE6BC62)

@Composable
fun ProfilePremiumDetailsContent(
    state: ProfilePremiumState,
    isTv: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onConnect: () -> Unit,
    onRenew: () -> Unit
) {
    // One holder for the QR dialog's visibility and focus-restore flag. It is passed whole into
    // handlePrimaryClick, which may open the dialog, and each change to it is a copy from
    // dismiss() or focusRestored().
    val qrState = remember { mutableStateOf(PremiumQrState()) }
    val backRequester = remember { FocusRequester() }
    val primaryRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }

    // On TV, focus starts on the back button so the D-pad has a starting point. Keyed on isTv, so
    // it runs once per value and not on every recomposition.
    LaunchedEffect(isTv) {
        if (isTv) {
            backRequester.requestFocus()
        }
    }

    // Keyed on both flags, so it reruns when the dialog closes or a restore is requested. It acts
    // only on TV, only after the dialog is hidden, and only while restoreFocus is set. Clearing
    // that flag through focusRestored() afterwards keeps a later recomposition from pulling focus
    // back to the primary button again.
    LaunchedEffect(qrState.value.visible, qrState.value.restoreFocus) {
        if (!qrState.value.visible && qrState.value.restoreFocus && isTv) {
            // Wait one frame so the dialog is gone before focus moves back.
            withFrameNanos { }
            primaryRequester.requestFocus()
            // Written after requestFocus so the flag drops only once focus has been moved. This
            // change of key also reruns the effect, and the guard then finds restoreFocus false
            // and does nothing.
            qrState.value = qrState.value.focusRestored()
        }
    }

    // The dialog is composed before the page and depends only on qrState, so it can be opened on
    // TV or on phone.
    if (qrState.value.visible) {
        PremiumPartnerQrDialog(
            onDismiss = { qrState.value = qrState.value.dismiss() }
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF101014)),
        contentAlignment = Alignment.TopCenter
    ) {
        // The order of modifiers matters here. Insets are applied first, then the width cap of 680
        // dp, then scrolling. The inner padding sits inside the scrolling area, so it scrolls
        // along with the content.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(if (isTv) 24.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (isTv) 12.dp else 8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            PremiumDetailButton(
                text = "‹ Назад",
                modifier = Modifier
                    .focusRequester(backRequester)
                    .focusProperties {
                        // Down and right both lead to the primary action, so the header and text
                        // between them are never focus stops.
                        down = primaryRequester
                        right = primaryRequester
                    },
                onClick = onBack
            )

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                PremiumCrownBox(isTv = isTv)
                Spacer(modifier = Modifier.width(12.dp))
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "Мой IPTV Premium",
                        color = Color.White,
                        fontSize = if (isTv) 24.sp else 21.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Личный кабинет · подписка и устройства",
                        color = PremiumGold.copy(alpha = 0.8f),
                        fontSize = 13.sp
                    )
                }
            }

            // The spinner covers both a manual refresh and the first load, so it shows even when
            // no refresh flag has been set yet.
            if (state.refreshing || state.status == ProfilePremiumStatus.LOADING) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = PremiumGold,
                    strokeWidth = 2.dp
                )
            }

            state.warning?.let { warning ->
                Text(
                    text = warning,
                    color = PremiumGold,
                    fontSize = 13.sp
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF201E19), RoundedCornerShape(16.dp))
                    .border(1.dp, PremiumGold.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "ВАША ПОДПИСКА",
                    color = PremiumGold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                PremiumSubscriptionStatus(state = state)
                HorizontalDivider(color = PremiumGold.copy(alpha = 0.16f))
                // A missing expiry date shows a placeholder text and not an empty value.
                PremiumDetailRow(
                    label = "Дата окончания",
                    value = state.expiryDate ?: "Срок уточняется",
                    icon = Icons.Filled.DateRange
                )
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1B1B20), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A provider is mapped to its display name only when present. Every missing number
                // or date on this card shows a dash.
                PremiumDetailRow(
                    label = "Провайдер",
                    value = state.provider?.let(::profilePremiumProviderName) ?: "—",
                    icon = Icons.Filled.AccountCircle
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Разрешено устройств",
                    value = state.devicesNum?.toString() ?: "—",
                    icon = Icons.Filled.Devices
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Телеканалов",
                    value = state.channelCount?.toString() ?: "—",
                    icon = Icons.Filled.Tv
                )
                HorizontalDivider(color = Color.White.copy(alpha = 0.08f))
                PremiumDetailRow(
                    label = "Последняя проверка",
                    value = state.lastCheckedDate ?: "—",
                    icon = Icons.Filled.Refresh
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons take weight 1f, so they split the row equally whatever their label
                // lengths.
                PremiumDetailButton(
                    text = profilePremiumActionLabel(state),
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(primaryRequester)
                        .focusProperties {
                            // The primary button is the hub of D-pad movement: up and left return
                            // to back, right and down go on to refresh. These must match the links
                            // set on the other two buttons, or focus cannot travel both ways.
                            up = backRequester
                            left = backRequester
                            right = refreshRequester
                            down = refreshRequester
                        },
                    onClick = {
                        handlePrimaryClick(
                            state = state,
                            isTv = isTv,
                            onConnect = onConnect,
                            onRenew = onRenew,
                            qrState = qrState
                        )
                    }
                )
                PremiumDetailButton(
                    text = if (state.refreshing) "Обновляем…" else "Обновить",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(refreshRequester)
                        .focusProperties {
                            // Refresh is the last stop. Only up and left are set, so down and
                            // right fall back to default focus search.
                            up = primaryRequester
                            left = primaryRequester
                        },
                    onClick = {
                        if (!state.refreshing) {
                            onRefresh()
                        }
                    }
                )
            }
        }
    }
}
