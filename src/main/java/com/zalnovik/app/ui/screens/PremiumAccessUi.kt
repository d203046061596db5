/*
 * Turns sign-in status and a premium check into a PremiumAccessState, and draws a full-screen card
 * for the states that need the user to act. checkPremiumAccess runs the given suspend check only
 * for signed-in users. It turns the check's outcome or failure into a state, and it uses
 * premiumAccessResult for the failure case. premiumSignedIn exposes the Firebase sign-in status as
 * Compose state. PremiumAccessCard uses the state to choose the title, message, button label and
 * callback. It also switches layout between phone, narrow TV and wide TV.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.auth.FirebaseAuth

import java.util.concurrent.CancellationException

/**
 * The branches are checked in priority order. Not being signed in beats an error, and an error
 * beats any connected value. For example, signedIn = true, connected = true with a non-null error
 * gives ERROR. Signed in with neither connected nor error gives LOADING.
 */
internal fun premiumAccessResult(
    signedIn: Boolean,
    connected: Boolean? = null,
    error: Throwable? = null,
): PremiumAccessState = when {
    !signedIn -> PremiumAccessState.AUTH_REQUIRED
    error != null -> PremiumAccessState.ERROR
    connected == true -> PremiumAccessState.CONNECTED
    connected == false -> PremiumAccessState.NOT_CONNECTED
    else -> PremiumAccessState.LOADING
}

/**
 * When the user is not signed in, this returns AUTH_REQUIRED and never calls check.
 */
internal suspend fun checkPremiumAccess(
    signedIn: Boolean,
    check: suspend () -> Boolean,
): PremiumAccessState {
    if (!signedIn) return PremiumAccessState.AUTH_REQUIRED
    return try {
        // A true result from check maps to CONNECTED and false maps to NOT_CONNECTED.
        if (check()) PremiumAccessState.CONNECTED else PremiumAccessState.NOT_CONNECTED
    } catch (err: CancellationException) {
        // Coroutine cancellation is the JVM CancellationException, so it is rethrown here rather
        // than reported as ERROR. Without this, a cancelled check would be caught by the Exception
        // branch below.
        throw err
    } catch (err: Exception) {
        // Any other Exception becomes ERROR. A Throwable that is not an Exception is not caught
        // and propagates to the caller.
        premiumAccessResult(signedIn = true, error = err)
    }
}

/**
 * Returns whether a Firebase user is signed in, as Compose state that recomposes the caller when
 * sign-in changes.
 */
@Composable
internal fun premiumSignedIn(key: Int = 0): Boolean {
    val auth = remember { FirebaseAuth.getInstance() }
    // The starting value is read straight from currentUser, so the first frame already has a value
    // before the listener fires.
    var signedIn by remember { mutableStateOf(auth.currentUser != null) }
    LaunchedEffect(key) {
        // При смене key заново читаем текущего пользователя, не дожидаясь listener.
        signedIn = auth.currentUser != null
    }
    // The listener is registered once per auth instance and removed when this leaves composition,
    // so it does not outlive the screen.
    DisposableEffect(auth) {
        val listener = FirebaseAuth.AuthStateListener { signedIn = it.currentUser != null }
        auth.addAuthStateListener(listener)
        onDispose { auth.removeAuthStateListener(listener) }
    }
    return signedIn
}

@Composable
internal fun PremiumAccessCard(
    state: PremiumAccessState,
    isTv: Boolean,
    onLogin: () -> Unit,
    onConnect: () -> Unit,
    onRetry: () -> Unit,
) {
    // Any state other than AUTH_REQUIRED and NOT_CONNECTED gets the "could not verify" text. That
    // includes LOADING or CONNECTED if either is passed in.
    val title = when (state) {
        PremiumAccessState.AUTH_REQUIRED -> "Войдите в ZalnoVik"
        PremiumAccessState.NOT_CONNECTED -> "IPTV Premium не подключён"
        else -> "Не удалось проверить IPTV Premium"
    }
    val message = when (state) {
        // On TV the sign-in prompt uses a shorter sentence.
        PremiumAccessState.AUTH_REQUIRED ->
            if (isTv) "Войдите в аккаунт для подключения IPTV Premium."
            else "Войдите в аккаунт, чтобы подключить IPTV Premium и смотреть телеканалы на своих устройствах."
        PremiumAccessState.NOT_CONNECTED -> "Подключите IPTV Premium, чтобы смотреть телеканалы."
        else -> "Проверка временно недоступна. Попробуйте ещё раз."
    }
    // primaryFocus and primaryFocused together drive the TV focus ring on the primary button.
    val primaryFocus = remember { FocusRequester() }
    var primaryFocused by remember { mutableStateOf(false) }
    // On TV, focus moves to the primary button each time the state changes, so a remote user can
    // act without navigating first.
    LaunchedEffect(state, isTv) { if (isTv) primaryFocus.requestFocus() }

    MobilePremiumDesign {
        Surface(modifier = Modifier.fillMaxSize(), color = IptvBlack) {
            // These paddings keep the card clear of the system bars and the on-screen keyboard.
            BoxWithConstraints(modifier = Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
                // A TV at least 600dp wide gets the wide layout. In that layout the crown sits
                // beside the text at 100dp, and the card may grow to 880dp instead of 560dp.
                val wideTv = isTv && maxWidth >= 600.dp
            // The column scrolls so the card stays reachable when the screen is too short to show
            // all of it.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (isTv) 40.dp else 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Surface(
                    modifier = Modifier.widthIn(max = if (wideTv) 880.dp else 560.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(24.dp),
                    color = Color(0xFF17171D),
                    border = BorderStroke(1.dp, IptvGold.copy(alpha = 0.30f)),
                ) {
                    Row(Modifier.padding(if (wideTv) 36.dp else 24.dp), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (wideTv) {
                            Icon(
                                PremiumCrown,
                                contentDescription = "IPTV Premium",
                                modifier = Modifier.size(100.dp),
                                tint = IptvGold,
                            )
                        }
                        // weight(1f) makes the text column fill whatever width the wide-layout
                        // crown leaves.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = if (isTv) Alignment.Start else Alignment.CenterHorizontally,
                        ) {
                            // In the narrow layouts the smaller 56dp crown is placed above the
                            // title instead of beside it.
                            if (!wideTv) {
                                Icon(
                                    PremiumCrown,
                                    contentDescription = "IPTV Premium",
                                    modifier = Modifier.size(56.dp),
                                    tint = IptvGold,
                                )
                            }
                            Text(
                                title,
                                fontSize = if (isTv) 28.sp else 24.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = if (isTv) TextAlign.Start else TextAlign.Center,
                            )
                            Text(
                                message,
                                color = IptvMuted,
                                fontSize = if (isTv) 20.sp else 16.sp,
                                textAlign = if (isTv) TextAlign.Start else TextAlign.Center,
                            )

                            val primaryText = when (state) {
                                PremiumAccessState.AUTH_REQUIRED -> "Войти в ZalnoVik"
                                PremiumAccessState.NOT_CONNECTED -> "Подключить IPTV Premium"
                                else -> "Повторить"
                            }
                            // The action follows the same state mapping as primaryText, so the
                            // label and the callback always match.
                            val onPrimaryAction = when (state) {
                                PremiumAccessState.AUTH_REQUIRED -> onLogin
                                PremiumAccessState.NOT_CONNECTED -> onConnect
                                else -> onRetry
                            }
                            // The focus ring is drawn only while the button has focus on TV: a 3dp
                            // light-gold border. In every other case the border is 0dp and
                            // transparent.
                            Button(
                                onClick = onPrimaryAction,
                                modifier = Modifier
                                    .focusRequester(primaryFocus)
                                    .onFocusChanged { primaryFocused = it.isFocused }
                                    .heightIn(min = if (isTv) 56.dp else 48.dp)
                                    .border(
                                        width = if (primaryFocused && isTv) 3.dp else 0.dp,
                                        color = if (primaryFocused && isTv) Color(0xFFFFD98A) else Color.Transparent,
                                        shape = RoundedCornerShape(28.dp),
                                    ),
                            ) { Text(primaryText, fontSize = if (isTv) 18.sp else 16.sp) }

                            // A separate Retry link is shown in every state except ERROR. In ERROR
                            // the primary button already calls onRetry, so a second one would
                            // repeat it.
                            if (state != PremiumAccessState.ERROR) {
                                TextButton(onClick = onRetry) {
                                    Text("Повторить")
                                }
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
