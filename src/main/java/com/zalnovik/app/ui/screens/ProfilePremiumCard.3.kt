package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope

// Refreshes the premium state on auth changes and on resume; restarts the session on pause.
private fun DisposableEffectScope.profilePremiumDataEffect(
    lifecycleOwner: LifecycleOwner,
    session: ProfilePremiumSession,
    scope: CoroutineScope,
    visibleAuthUserId: MutableState<String>,
    premiumState: MutableState<ProfilePremiumState>,
    repository: PremiumActivationRepository
): DisposableEffectResult {
    fun refresh() = profilePremiumDataRefresh(
        session,
        scope,
        visibleAuthUserId,
        premiumState,
        repository
    )
    val auth = FirebaseAuth.getInstance()
    // Fires on every auth change, including sign-out, so the shown premium state follows the
    // current account.
    val authListener = FirebaseAuth.AuthStateListener { refresh() }
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) refresh()
        if (event == Lifecycle.Event.ON_PAUSE) {
            // On pause the session is restarted for the current user and its state is published
            // right away, so a resume sees a fresh session before the refresh runs.
            session.begin(FirebaseAuth.getInstance().currentUser?.uid)
            premiumState.value = session.state
        }
    }
    auth.addAuthStateListener(authListener)
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Both registrations are undone here, otherwise the listener and observer would outlive the
    // effect and keep refreshing a disposed session.
    return onDispose {
        auth.removeAuthStateListener(authListener)
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        session.dispose()
    }
}

fun profilePremiumStatusColor(state: ProfilePremiumState): Color {
    // Expired and error take priority over every other rule and always show red.
    if (state.status == ProfilePremiumStatus.EXPIRED || state.status == ProfilePremiumStatus.ERROR) {
        return Color(0xFFFF6B72)
    }
    // An active or expiring status with neither expiry field set falls through to gold rather than
    // green.
    if (setOf(ProfilePremiumStatus.ACTIVE, ProfilePremiumStatus.EXPIRING).contains(state.status) &&
        (state.expiryDate != null || state.expiresAtMillis != null)
    ) {
        return Color(0xFF69D69A)
    }
    return PremiumGold
}

@Composable
private fun PremiumSubscriptionStatus(state: ProfilePremiumState) {
    val color = profilePremiumStatusColor(state)
    // The icon repeats the red test first, so red always pairs with the error icon.
    val icon =
        if (state.status == ProfilePremiumStatus.EXPIRED || state.status == ProfilePremiumStatus.ERROR) {
            Icons.Filled.Error
        } else if (color == Color(0xFF69D69A)) {
            Icons.Filled.CheckCircle
        } else {
            Icons.Filled.Info
        }
    Row(
        Modifier
            .background(color.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The status text carries the meaning, so the icon has no content description.
        Icon(icon, null, Modifier.size(18.dp), tint = color)
        Text(
            profilePremiumStatusText(state),
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun PremiumCrownBox(large: Boolean) {
    val size = if (large) 52.dp else 44.dp
    Box(
        Modifier
            .size(size)
            .background(Color(0xFF17171B), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            PremiumCrown,
            contentDescription = "IPTV Premium",
            modifier = Modifier.size(28.dp),
            tint = PremiumGold
        )
    }
}

/**
 * Shared by the crown tint, the crown path fill and the fallback status color.
 */
private val PremiumGold = Color(0xFFE6BC62)
val PremiumCrown: ImageVector =
    ImageVector.Builder(
        name = "PremiumCrown",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).path(fill = SolidColor(PremiumGold)) {
        // The crown is a seven-point polygon above a separate base bar from y 18 to 20 on the 24
        // by 24 viewport.
        moveTo(5f, 16f)
        lineTo(3f, 6f)
        lineTo(8f, 9f)
        lineTo(12f, 4f)
        lineTo(16f, 9f)
        lineTo(21f, 6f)
        lineTo(19f, 16f)
        close()
        moveTo(5f, 18f)
        horizontalLineTo(19f)
        verticalLineTo(20f)
        horizontalLineTo(5f)
        close()
    }.build()
