/*
 * Shows the Premium IPTV sign-in form and keeps it bound to the state that
 * MobileiptvLoginViewModel exposes. Every field edit, the password visibility toggle and the
 * sign-in tap go to the view model, and the screen redraws from the state it collects. When the
 * view model sets state.saved, the screen calls onLoggedIn so the caller can move on.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.zalnovik.app.data.premium.PremiumProgram
import java.text.SimpleDateFormat
import java.util.Locale


@Composable
fun MobileiptvLoginScreen(savedUserHint: String?, viewModel: MobileiptvLoginViewModel, onLoggedIn: () -> Unit) {
    // Each new state triggers recomposition. Collection pauses while the lifecycle is below
    // STARTED, so updates made in the background are seen only when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect restarts only when saved changes, so a switch to true calls onLoggedIn once
    // rather than on every recomposition. If the screen leaves composition and comes back while
    // saved is still true, the effect runs again.
    LaunchedEffect(state.saved) { if (state.saved) onLoggedIn() }
    // fillMaxSize and background act on the scroll viewport. The padding comes after
    // verticalScroll, so it sits inside the scrolled content and scrolls with it.
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0E0E0E)).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("ROSKINO", color = Color.White, fontWeight = FontWeight.ExtraBold, fontSize = 28.sp)
        Text("PREMIUM", color = MobileGold, fontWeight = FontWeight.Black, fontSize = 13.sp)
        Spacer(modifier = Modifier.height(18.dp))
        Text("Вход Premium IPTV", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        // The current-account line appears only when a non-null hint is passed in.
        savedUserHint?.let { Text("Текущий аккаунт: $it", color = Color(0xFFBDC9D0), modifier = Modifier.padding(top = 8.dp)) }
        Spacer(modifier = Modifier.height(20.dp))
        // The fields are controlled: each one shows the view model's value, and every keystroke
        // goes through the matching handler. The test tags let UI tests find the inputs.
        OutlinedTextField(state.server, viewModel::onServerChanged, Modifier.fillMaxWidth().testTag("server_input"), label = { Text("Сервер") }, singleLine = true)
        OutlinedTextField(state.username, viewModel::onUsernameChanged, Modifier.fillMaxWidth().testTag("username_input"), label = { Text("Логин") }, singleLine = true)
        // The password is masked unless passwordVisible is true, and the button below flips that
        // flag.
        OutlinedTextField(state.password, viewModel::onPasswordChanged, Modifier.fillMaxWidth().testTag("password_input"), label = { Text("Пароль") }, singleLine = true, visualTransformation = if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation())
        TextButton(viewModel::togglePasswordVisibility, Modifier.align(Alignment.Start)) { Text(if (state.passwordVisible) "Скрыть пароль" else "Показать пароль") }
        // The three field errors share one message, shown when any of them is set. No field gets
        // its own error text.
        if (state.serverError != null || state.usernameError != null || state.passwordError != null) {
            Text("Проверьте сервер и введите логин и пароль.", color = Color(0xFFFFB4AB), modifier = Modifier.testTag("validation_error"))
        }
        // The server or login failure message is separate from validation, so both texts can
        // appear at once.
        if (state.errorMessage != null) Text(state.errorMessage!!, color = Color(0xFFFFB4AB), modifier = Modifier.testTag("login_error"))
        Spacer(modifier = Modifier.height(16.dp))
        // The button is disabled during submission, which blocks repeat signIn calls from this
        // button, and a spinner replaces its label.
        Button(viewModel::signIn, Modifier.fillMaxWidth().testTag("login_button"), enabled = !state.isSubmitting) {
            if (state.isSubmitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Войти")
        }
        Text(
            "Для входа используйте логин и пароль Premium IPTV. Список каналов и программу загрузит приложение после входа.",
            color = Color(0xFF8B949E),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 14.dp)
        )
    }
}
