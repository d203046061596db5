/*
 * Shows the e-mail, password and Google sign-in form on phones and hands TVs over to the QR
 * sign-in screen. The form's state is held in remembered MutableStates. The button handlers pass
 * the state objects themselves, not their values, into authenticateAndHandle and
 * signInWithGoogleAndHandle inside a coroutine, so any writes made there appear on this screen.
 * The loading flag is set before each launch and hides the buttons while it is true, and a
 * non-null verification e-mail replaces the form with a confirmation message.
 */
package com.zalnovik.app.ui.screens

import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth
import com.zalnovik.app.TvQrLoginScreen
import kotlinx.coroutines.launch

/**
 * Sign-in and registration with e-mail and password, or Google. On a TV (the caller's isTv, a leanback
 * device or a television UI mode) the TV QR sign-in is shown instead. After a registration the screen
 * asks the user to confirm the e-mail, then to sign in.
 */
@Composable
fun AuthScreen(
    isTv: Boolean,
    onAuthSuccess: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The screen counts as TV when any one of three signals holds: the caller's flag, the leanback
    // system feature, or a television UI mode.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    // UI_MODE_TYPE_MASK keeps only the type bits of uiMode, which also holds the night-mode bits,
    // before comparing with UI_MODE_TYPE_TELEVISION.
    val tvDevice = isTv || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    if (tvDevice) {
        TvQrLoginScreen(onLoginSuccess = onAuthSuccess, onBack = onBack)
        // Because of this early return, none of the form state below is created on a TV.
        return
    }

    // This scope belongs to the composition, so leaving the screen cancels a sign-in that is still
    // running.
    val scope = rememberCoroutineScope()
    val mode = remember { mutableStateOf(AuthMode.LOGIN) }
    // The raw input as typed; it is trimmed only when the form is submitted.
    val emailInput = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    // The signed-in Firebase e-mail, kept current by the listener below; it is null when no one is
    // signed in.
    val email = remember { mutableStateOf<String?>(null) }
    // When this is non-null, the confirmation view is shown instead of the form.
    val verificationEmail = remember { mutableStateOf<String?>(null) }

    // System back calls onBack in every state, also while loading and in the confirmation view.
    BackHandler(onBack = onBack)

    // Keeps the signed-in Firebase e-mail current; the listener is registered on the default instance,
    // which is the one AuthStateListenerDisposable removes it from.
    DisposableEffect(Unit) {
        // Firebase calls the listener once right after it is added, so email gets the current
        // user's address at once.
        val listener = FirebaseAuth.AuthStateListener { auth -> email.value = auth.currentUser?.email }
        FirebaseAuth.getInstance().addAuthStateListener(listener)
        AuthStateListenerDisposable(listener)
    }

    Box(
        modifier = modifier.background(Color(0xFF080808)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 440.dp)
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            val pending = verificationEmail.value
            // The confirmation view replaces the whole form until its button is pressed.
            if (pending != null) {
                Text("Подтвердите почту", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Мы отправили письмо на $pending. Перейдите по ссылке из письма, затем войдите.",
                    color = Color(0xFFBDBDBD),
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                // Pressing the button clears the pending e-mail and forces LOGIN mode, so after a
                // registration the user comes back to the sign-in form, not the registration form.
                Button(
                    onClick = {
                        verificationEmail.value = null
                        mode.value = AuthMode.LOGIN
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE50914), contentColor = Color.White),
                ) { Text("Войти") }
                // Leaves the Column early so the form below is not drawn.
                return@Column
            }

            Text(
                if (mode.value == AuthMode.LOGIN) "Вход" else "Регистрация",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(20.dp))
            OutlinedTextField(
                value = emailInput.value,
                onValueChange = { emailInput.value = it },
                label = { Text("Почта") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Пароль") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The error shows only while it is non-null; each action and each mode switch clears
            // it first.
            errorText.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = Color(0xFFFF6B6B), textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(20.dp))
            // While loading, the spinner replaces every button, including the mode switch and
            // Back, so a second request cannot start.
            if (loading.value) {
                CircularProgressIndicator(color = Color(0xFFE50914))
            } else {
                // The loading flag is set before the coroutine starts. This screen never sets it
                // back to false; only the code that receives the loading state can.
                Button(
                    onClick = {
                        loading.value = true
                        errorText.value = null
                        scope.launch {
                            runAuthBlock {
                                // The e-mail is trimmed here, but mode and password go in as state
                                // objects, so the called code reads their current values itself.
                                authenticateAndHandle(
                                    cleanEmail = emailInput.value.trim(),
                                    mode = mode,
                                    password = password,
                                    onAuthorized = onAuthSuccess,
                                    loading = loading,
                                    errorText = errorText,
                                    email = email,
                                    verificationEmail = verificationEmail,
                                )
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE50914), contentColor = Color.White),
                ) { Text(if (mode.value == AuthMode.LOGIN) "Войти" else "Зарегистрироваться") }
                Spacer(Modifier.height(10.dp))
                // Same pattern as the main button: raise loading, clear the error, then run the
                // Google flow in the screen's scope.
                OutlinedButton(
                    onClick = {
                        loading.value = true
                        errorText.value = null
                        scope.launch {
                            runAuthBlock {
                                signInWithGoogleAndHandle(context, onAuthSuccess, loading, errorText, email, verificationEmail)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Войти через Google", color = Color.White) }
                // Switching mode clears the error but keeps the typed e-mail and password.
                TextButton(
                    onClick = {
                        errorText.value = null
                        mode.value = if (mode.value == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN
                    },
                ) {
                    Text(
                        if (mode.value == AuthMode.LOGIN) "Нет аккаунта? Зарегистрироваться" else "Уже есть аккаунт? Войти",
                        color = Color(0xFFBDBDBD),
                    )
                }
                // Shown only when not loading; while loading, system back still reaches onBack
                // through BackHandler.
                TextButton(onClick = onBack) { Text("Назад", color = Color(0xFFBDBDBD)) }
            }
        }
    }
}
