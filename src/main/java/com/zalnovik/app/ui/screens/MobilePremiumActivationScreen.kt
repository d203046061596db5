/*
 * Renders the mobile screen where a signed-in user activates Premium with a public key. While
 * premiumSignedIn reports no session, it shows only an auth-required card and returns early;
 * otherwise it keeps the form in remembered Compose state and loads an https-only sign-up link
 * once. The connect button calls the repository's activate in a coroutine tied to this screen,
 * then navigates to "premium_tv", removing the current destination from the back stack. A failure
 * shows a message and can reveal a sign-in button, and the entered key is blanked after activation
 * and when the screen leaves composition.
 */
package com.zalnovik.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.zalnovik.app.data.premium.PremiumAccessException
import com.zalnovik.app.data.premium.PremiumActivationRepository
import com.zalnovik.app.data.premium.premiumActivationError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MobilePremiumActivationScreen(controller: NavController) {
    // The signed-in check below reads this counter, which subscribes the composable to it. When
    // onRetry increments it, the composable recomposes and premiumSignedIn is called again with
    // the new value.
    val signedInRefresh = remember { mutableIntStateOf(0) }

    if (!premiumSignedIn(signedInRefresh.intValue)) {
        PremiumAccessCard(
            state = PremiumAccessState.AUTH_REQUIRED,
            isTv = false,
            onLogin = {
                controller.navigate("auth") {
                    // launchSingleTop keeps a second auth entry from being stacked when auth is
                    // already on top.
                    launchSingleTop = true
                }
            },
            onConnect = {},
            onRetry = {
                signedInRefresh.intValue = signedInRefresh.intValue + 1
            }
        )
        // Returning here skips everything below, so none of the form state, effects or repository
        // exist while signed out.
        return
    }

    val context = LocalContext.current
    // Remembering the repository keeps one instance across recompositions instead of creating a
    // new one each time.
    val repository = remember { PremiumActivationRepository() }
    val scope = rememberCoroutineScope()
    var publicKey by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var showKey by remember { mutableStateOf(false) }
    // This is set only by a failed activation. It becomes true just for a PremiumAccessException
    // whose errorCode is "AUTH_REQUIRED", and any other failure sets it back to false.
    var authRequired by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // A null value disables the sign-up button. It stays null until the config loads and passes
    // the scheme check.
    var affiliateUrl by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(Unit) {
        // Only https links are offered for sign-up.
        affiliateUrl = try {
            val url = loadPremiumConfig().affiliateUrl
            url.takeIf { Uri.parse(it).scheme == "https" }
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than turned into null, so the effect stops normally
            // when the screen leaves composition.
            throw error
        } catch (_: Exception) {
            // Any other failure while loading the config leaves sign-up disabled instead of
            // crashing the screen.
            null
        }
    }

    // Clear the entered key when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            publicKey = ""
        }
    }

    MobilePremiumDesign {
        // Safe-drawing padding is applied before IME padding, so the form clears both the system
        // bars and the keyboard, and the scroll keeps every control reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(IptvBlack)
                .safeDrawingPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Capping the width at 560dp keeps the card readable on wide screens, while
            // fillMaxWidth fills narrower ones.
            Surface(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(22.dp),
                color = IptvPanel,
                border = BorderStroke(1.dp, IptvGold.copy(alpha = 0.24f)),
                shadowElevation = 4.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Подключить IPTV Premium", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Уже зарегистрированы?\n" +
                            "Введите Public Key из личного кабинета Premium.",
                        color = IptvMuted
                    )
                    // Every edit clears the previous error. The field is disabled while busy, so
                    // the key cannot change during an activation.
                    OutlinedTextField(
                        value = publicKey,
                        onValueChange = {
                            publicKey = it
                            errorMessage = null
                        },
                        label = { Text("Public Key") },
                        singleLine = true,
                        visualTransformation = if (showKey) {
                            VisualTransformation.None
                        } else {
                            // The key stays masked unless the user toggles showKey with the
                            // trailing button.
                            PasswordVisualTransformation()
                        },
                        trailingIcon = {
                            TextButton(onClick = { showKey = !showKey }) {
                                Text(if (showKey) "Скрыть" else "Показать")
                            }
                        },
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Password
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy
                    )
                    if (errorMessage != null) {
                        // The elvis fallback only satisfies the nullable type, because this line
                        // runs only when a message is set.
                        Text(errorMessage ?: "", color = MaterialTheme.colorScheme.error)
                    }
                    MobilePremiumConsent(
                        accepted = consent,
                        enabled = !busy,
                        onAcceptedChange = { consent = it }
                    )
                    // The enabled state and the onClick check use the same
                    // mobilePremiumConnectEnabled call, with connected and isTv fixed to false.
                    // The check runs again at click time, so a click handled after busy or consent
                    // changed does nothing.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = mobilePremiumConnectEnabled(
                            publicKey = publicKey,
                            busy = busy,
                            connected = false,
                            isTv = false,
                            accepted = consent
                        ),
                        onClick = {
                            if (!mobilePremiumConnectEnabled(
                                    publicKey = publicKey,
                                    busy = busy,
                                    connected = false,
                                    isTv = false,
                                    accepted = consent
                                )
                            ) {
                                return@Button
                            }
                            busy = true
                            scope.launch {
                                try {
                                    // The lambda passed to activate gives the repository a way to
                                    // blank the field during its flow. The assignment after the
                                    // call blanks it again once activate returns without throwing.
                                    repository.activate(publicKey = publicKey) {
                                        publicKey = ""
                                    }
                                    publicKey = ""
                                    // The current route, when known, is popped inclusively, so
                                    // Back from "premium_tv" does not return to this form. If
                                    // there is no current destination or route, nothing is popped.
                                    controller.navigate("premium_tv") {
                                        controller.currentDestination?.route?.let { route ->
                                            popUpTo(route) {
                                                inclusive = true
                                            }
                                        }
                                        launchSingleTop = true
                                    }
                                } catch (error: CancellationException) {
                                    // Rethrowing lets cancellation of the screen's scope
                                    // propagate. The finally block still runs.
                                    throw error
                                } catch (error: Exception) {
                                    // Any non-cancellation failure lands here, and the text to
                                    // show comes from premiumActivationError.
                                    authRequired = (error as? PremiumAccessException)?.errorCode == "AUTH_REQUIRED"
                                    errorMessage = premiumActivationError(error)
                                } finally {
                                    // Resetting busy in finally re-enables the inputs after
                                    // success, failure or cancellation alike.
                                    busy = false
                                }
                            }
                        }
                    ) {
                        // While busy, the spinner sits beside the "Подключение..." label.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp
                            )
                        }
                        Text(
                            text = when {
                                busy -> "Подключение..."
                                else -> "Подключить"
                            }
                        )
                    }
                    if (authRequired) {
                        // This button opens the auth route without popping, so this form stays on
                        // the back stack beneath it.
                        TextButton(
                            onClick = {
                                controller.navigate("auth")
                            }
                        ) {
                            Text("Войти в аккаунт")
                        }
                    }
                    Text("Нет аккаунта?")
                    OutlinedButton(
                        onClick = {
                            affiliateUrl?.let { url ->
                                runCatching {
                                    // runCatching swallows a failure to start the activity, such
                                    // as no app being able to open the link, so the tap simply
                                    // does nothing.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = affiliateUrl != null && !busy
                    ) {
                        Text("Зарегистрироваться")
                    }
                }
            }
        }
    }
}
