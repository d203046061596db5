/*
 * Renders a full-screen error page for a failed connection, with a retry button and an email
 * fallback. The caller owns the connection state: `isServerError` picks the wording, `isLoading`
 * turns the retry button into a progress state and blocks repeat retries, and system back always
 * goes to `onBack`. Locally remembered state tracks which button has focus, for TV-style
 * highlighting, and whether launching a mail app failed. The layout adapts to TV devices and to
 * screens shorter than 600 dp.
 */
package com.zalnovik.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConnectionErrorScreen(
    isServerError: Boolean,
    isLoading: Boolean,
    onRetry: () -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // Leanback feature or a television UI mode means a TV layout
    val isTv = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
    // Screens under 600 dp tall, such as phones in landscape, get tighter padding and spacing and
    // a smaller icon; the column also scrolls, so the content stays reachable.
    val isCompactHeight = config.screenHeightDp < 600
    // A single accent color is reused for the brand text, the icon, the button fill, the borders
    // and the email link.
    val textColor = Color(0xFFE2BD71)
    // The value is remembered, so the Uri is parsed once for as long as this composable stays in
    // the composition, not on every recomposition.
    val mailToUri = remember { Uri.parse("mailto:contact@mail.example") }
    // The focus flags are written only by `onFocusChanged` and only drive the highlighted look of
    // the two buttons.
    var retryFocused by remember { mutableStateOf(false) }
    var mailFocused by remember { mutableStateOf(false) }
    // This becomes true when no activity can handle the mailto intent and goes back to false after
    // a later successful launch.
    var showNoMailApp by remember { mutableStateOf(false) }
    // The requester is attached to the retry button so that button can be focused from code.
    val focusRequester = remember { FocusRequester() }

    // The handler is enabled unconditionally, so back is intercepted and passed to `onBack` even
    // while a retry is loading.
    BackHandler(enabled = true, onBack = onBack)

    // The effect is keyed on `isLoading`, so it restarts whenever that changes. When loading
    // finishes, or on first show with `isLoading` false, focus moves to the retry button, and a
    // D-pad user can press it again without navigating.
    LaunchedEffect(isLoading) {
        if (!isLoading) focusRequester.requestFocus()
    }

    // `safeDrawingPadding` keeps the content clear of system bars and cutouts before the
    // horizontal padding is added.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1D1B18), Color(0xFF0B0D12))))
            .safeDrawingPadding()
            .padding(horizontal = if (isTv) 48.dp else 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // `widthIn(max = 760.dp)` limits the width on wide screens, while `fillMaxWidth` fills
        // narrower ones.
        Column(
            Modifier
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = if (isCompactHeight) 12.dp else 32.dp),
            verticalArrangement = Arrangement.spacedBy(if (isCompactHeight) 8.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "ZalnoVik",
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 3.sp
            )
            // The icon sits on a faint 8%-alpha tint of the accent color.
            Surface(shape = RoundedCornerShape(28.dp), color = textColor.copy(alpha = 0.08f)) {
                // The content description is null because the icon is decorative and the headline
                // carries the meaning.
                Icon(
                    Icons.Rounded.WifiOff,
                    null,
                    modifier = Modifier.padding(if (isCompactHeight) 12.dp else 16.dp).size(if (isCompactHeight) 48.dp else 80.dp),
                    tint = textColor
                )
            }
            // The headline distinguishes an unreachable server from no internet at all, based on
            // `isServerError`; the body text below follows the same flag.
            Text(
                text = if (isServerError) "Не удалось подключиться к серверу" else "Нет подключения к интернету",
                color = Color(0xFFF7F3EB),
                fontSize = if (isTv) 28.sp else 26.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 34.sp
            )
            Text(
                text = if (isServerError) "Сервер временно недоступен. Проверьте подключение и повторите попытку." else "Проверьте подключение к Wi-Fi или мобильной сети и попробуйте снова.",
                color = Color(0xFFC5C6CC),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                modifier = Modifier.widthIn(max = 620.dp)
            )
            // The click guard ignores presses while a check runs, so `onRetry` is not called
            // twice. The button itself stays enabled and so stays focusable. When focused, it gets
            // a lighter fill and a thicker, fully opaque border.
            Button(
                onClick = { if (!isLoading) onRetry() },
                modifier = Modifier.widthIn(min = 280.dp).heightIn(min = 56.dp).focusRequester(focusRequester).onFocusChanged { retryFocused = it.isFocused },
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (retryFocused) Color(0xFFFFD88C) else textColor, contentColor = Color(0xFF19160F)),
                border = BorderStroke(if (retryFocused) 3.dp else 1.dp, if (retryFocused) textColor else textColor.copy(alpha = 0.4f))
            ) {
                // While loading, a 22 dp spinner and a 12 dp gap come before the label, and the
                // label changes to a "checking connection" message.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color(0xFF19160F), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Text(if (isLoading) "Проверяем подключение…" else "Повторить подключение", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            HorizontalDivider(Modifier.widthIn(max = 480.dp), color = textColor.copy(alpha = 0.18f))
            // This hint suggests enabling a VPN before retrying.
            Text("Если ошибка не исчезает, попробуйте включить VPN и повторить подключение.", color = Color(0xFFB8BAC2), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp, modifier = Modifier.widthIn(max = 620.dp))
            Column(Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "Или напишите нам на почту:",
                    color = Color(0xFFB8BAC2),
                    fontSize = 14.sp
                )

                // `ACTION_SENDTO` with a mailto Uri targets only email apps. If none is installed,
                // `startActivity` throws `ActivityNotFoundException`, which is caught so a message
                // is shown instead of crashing.
                TextButton(
                    onClick = {
                        try {
                            context.startActivity(Intent(Intent.ACTION_SENDTO, mailToUri))
                            // A successful launch clears any message left from an earlier failure.
                            showNoMailApp = false
                        } catch (_: ActivityNotFoundException) {
                            showNoMailApp = true
                        }
                    },
                    modifier = Modifier.onFocusChanged {
                        // The email button shows a 2 dp accent border only while it has focus.
                        mailFocused = it.isFocused
                    },
                    shape = RoundedCornerShape(12.dp),
                    border = if (mailFocused) BorderStroke(2.dp, textColor) else null
                ) {

                    Text(
                        text = "contact@mail.example",
                        color = textColor,
                        fontSize = 16.sp
                    )
                    }

                // The message appears under the address after a failed launch and stays until a
                // later launch succeeds.
                if (showNoMailApp) {
                    Text(
                        "Почтовое приложение не установлено",
                        color = Color(0xFFC5C6CC),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

        }
    }
}
