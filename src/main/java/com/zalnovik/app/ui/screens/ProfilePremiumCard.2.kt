package com.zalnovik.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

const val IPTV_DETAILS_ROUTE = "profile_iptv_premium"

private val PremiumGold = Color(0xFFE6BC62)

@Composable
private fun ProfilePremiumData(
    content: @Composable (ProfilePremiumState, refresh: () -> Unit) -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val session = remember { ProfilePremiumSession() }
    val repository = remember { PremiumActivationRepository() }
    // The session owns the state. This holder only mirrors `session.state` so recomposition sees
    // each change.
    val state = remember { mutableStateOf(session.state) }
    val accountUid = remember { mutableStateOf(FirebaseAuth.getInstance().currentUser?.uid) }

    DisposableEffect(lifecycleOwner) {
        profilePremiumDataEffect(lifecycleOwner, session, scope, accountUid, state, repository, this)
    }

    val currentUid = readAccountUid(accountUid)
    // The stored UID can be stale; show loading until it matches the signed-in account.
    val visibleState = if (currentUid == FirebaseAuth.getInstance().currentUser?.uid) {
        readProfileState(state)
    } else {
        // An account switch shows LOADING instead of the previous user's premium data.
        ProfilePremiumState(ProfilePremiumStatus.LOADING)
    }
    content(visibleState) {
        profilePremiumDataRefresh(session, scope, accountUid, state, repository)
    }
}

private fun readProfileState(state: MutableState<ProfilePremiumState>): ProfilePremiumState = state.value

private fun readAccountUid(state: MutableState<String?>): String? = state.value

private fun profilePremiumDataRefresh(
    session: ProfilePremiumSession,
    scope: CoroutineScope,
    accountUid: MutableState<String?>,
    state: MutableState<ProfilePremiumState>,
    repository: PremiumActivationRepository
) {
    val uid = FirebaseAuth.getInstance().currentUser?.uid
    // The UID is recorded before the fetch so the composable can hide results that belong to a
    // different account.
    setAccountUid(accountUid, uid)
    // `begin` runs before the signed-out early return, so `session.state` shows the reset even
    // when no fetch is launched.
    val request = session.begin(uid)
    setProfileState(state, session.state)
    // When no user is signed in, no fetch is launched and the state stays whatever `begin(null)`
    // set.
    if (uid == null) return
    scope.launch {
        val result = try {
            val account = repository.accountDetails()
            // One timestamp feeds both the subscription calculation and the `updatedAt` label, so
            // the two always agree.
            val now = System.currentTimeMillis()
            profilePremiumSubscription(account, now).copy(
                updatedAt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date(now))
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving composition stops the coroutine. Catching
            // it below would turn a cancelled fetch into an ERROR state.
            throw e
        } catch (e: Exception) {
            ProfilePremiumState(ProfilePremiumStatus.ERROR)
        }
        // Only publish the result if the same account is still signed in.
        if (FirebaseAuth.getInstance().currentUser?.uid == uid) {
            session.complete(request, uid, result)
            setProfileState(state, session.state)
        }
    }
}
