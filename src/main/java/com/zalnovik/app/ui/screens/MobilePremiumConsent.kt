/*
 * Builds the phone-only consent step for IPTV Premium: two pure functions decide whether consent
 * is needed and whether the connect action may be enabled, and a composable draws a checkbox with
 * a link that opens the full terms in a full-screen dialog. The accepted flag is hoisted, so the
 * caller owns it and gets changes through onAcceptedChange. The composable's own state is the
 * showTerms flag, which the link sets and which the back handler, the back-key interceptor, the
 * dismiss request and the close button clear. The terms text is cut into paragraphs at blank lines
 * and shown as a lazy list, with numbered section titles highlighted.
 */
package com.zalnovik.app.ui.screens

import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * Paragraphs are separated by a blank line ("\n\n") and section titles begin with a number and ".
 * ", because the dialog splits on the first and the paragraph renderer styles on the second; the
 * leading newline and the revision header are removed before display.
 */
internal const val MobilePremiumTerms =
    "\nРедакция: 1.0\nДата: 14 октября 2026 года\n\n" +
    "1. О сервисе\n\nLumora предоставляет приложение для воспроизведения медиаконтента, " +
    "управления телеканалами, просмотра программы передач и использования доступных функций IPTV.\n\n" +
    "IPTV Premium представляет собой интеграцию со сторонним провайдером. Услуги IPTV, состав " +
    "каналов и условия доступа определяются провайдером.\n\n" +
    "2. Подключение\n\n" +
    "Для подключения IPTV Premium пользователь использует собственный действующий ключ доступа " +
    "Public Key, полученный у провайдера.\n\n" +
    "Пользователь должен иметь необходимые права на просмотр контента и соблюдать условия " +
    "соответствующего провайдера.\n\n" +
    "3. Оплата и продление\n\n" +
    "Lumora не принимает платежи за подписку стороннего IPTV-провайдера и не обрабатывает платёжные " +
    "данные такой подписки.\n\n" +
    "Тарифы, оплата, продление, отмена и возврат средств определяются условиями провайдера.\n\n" +
    "4. Качество и доступность\n\n" +
    "Доступность телеканалов, качество трансляций, работа архива, количество каналов и региональные " +
    "ограничения зависят от провайдера, сети и оборудования.\n\n" +
    "Lumora не гарантирует непрерывную работу сторонних IPTV-трансляций.\n\n" +
    "5. Ответственность\n\n" +
    "Lumora отвечает за функционирование собственного приложения в пределах применимого " +
    "законодательства.\n\n" +
    "Вопросы предоставления сторонней IPTV-услуги и платежей регулируются условиями " +
    "соответствующего провайдера.\n\n" +
    "6. Использование данных\n\n" +
    "Для подключения IPTV Premium используются данные аккаунта Lumora и необходимые сведения о " +
    "подключении к провайдеру.\n\n" +
    "Подробности обработки персональных данных должны быть доступны в действующей Политике " +
    "конфиденциальности Lumora.\n\n" +
    "7. Принятие условий\n\n" +
    "Подтверждая согласие, пользователь заявляет, что ознакомился с настоящими Условиями " +
    "использования IPTV Premium и принимает их.\n"

/**
 * Consent is needed only off TV and only when connected is exactly false, so a null (not yet
 * known) or true status never asks for it.
 */
internal fun mobilePremiumConsentRequired(isTv: Boolean, connected: Boolean?): Boolean {
    return !isTv && connected == false
}

/**
 * Connect stays off until the status is known, no request is running and a non-blank key is
 * entered; consent matters only where it is required. For example, key "abc", busy false,
 * connected false, phone, accepted false gives a required consent that is unmet, so false;
 * connected null gives false whatever else is passed.
 */
internal fun mobilePremiumConnectEnabled(
    publicKey: String,
    busy: Boolean,
    connected: Boolean?,
    isTv: Boolean,
    accepted: Boolean
): Boolean {
    return connected != null &&
        !busy &&
        publicKey.isNotBlank() &&
        (!mobilePremiumConsentRequired(isTv, connected) || accepted)
}

@Composable
internal fun MobilePremiumConsent(
    accepted: Boolean,
    enabled: Boolean,
    terms: String = MobilePremiumTerms,
    onAcceptedChange: (Boolean) -> Unit
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The terms dialog exists only while this flag is true; it survives recomposition but not
    // leaving the composition.
    var showTerms by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The checkbox shows only the accepted value the caller passes back, since the callback is
        // forwarded directly with no local copy.
        Checkbox(
            checked = accepted,
            onCheckedChange = onAcceptedChange,
            enabled = enabled
        )
        Column(Modifier.weight(1f).padding(top = 12.dp)) {
            Text(
                "Я ознакомился и согласен с",
                color = IptvMuted
            )
            Text(
                "Условиями использования IPTV Premium",
                color = IptvGold,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        role = Role.Button,
                        onClick = {
                            focusManager.clearFocus(force = true)
                            keyboard?.hide()
                            showTerms = true
                        }
                    )
                    .padding(vertical = 8.dp)
            )
        }
    }

    // This handler works at the activity level and is active only while the terms are open;
    // presses that reach the dialog's own window are handled by the callback installed below.
    BackHandler(enabled = showTerms) { showTerms = false }
    if (showTerms) {
        // Created inside the if, so the scroll state is new each time the dialog opens and the
        // document starts at the top.
        val documentListState = remember { LazyListState() }
        Dialog(
            onDismissRequest = { showTerms = false },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            val dialogView = LocalView.current
            DisposableEffect(dialogView) {
                // The dialog content view's parent provides the dialog window; if that cast fails,
                // nothing is intercepted and the dialog keeps its default back behaviour.
                val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
                val originalCallback = dialogWindow?.callback
                if (dialogWindow != null && originalCallback != null) {
                    // Let the back key close the terms while every other event reaches the original callback.
                    dialogWindow.callback = object : Window.Callback by originalCallback {
                        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.action == KeyEvent.ACTION_UP) {
                                    showTerms = false
                                }
                                // Both the down and the up event are consumed, so the original
                                // callback never sees back; the flag is cleared only on up, so one
                                // press closes the terms once.
                                return true
                            }
                            return originalCallback.dispatchKeyEvent(event)
                        }
                    }
                }
                onDispose {
                    // The original callback is put back when the dialog leaves the composition, so
                    // the window does not keep a callback that writes to showTerms.
                    dialogWindow?.callback = originalCallback
                }
            }
            // Stretch the dialog window edge to edge on a black background.
            SideEffect {
                (dialogView.parent as? DialogWindowProvider)?.window?.let { dialogWindow ->
                    dialogWindow.setBackgroundDrawable(ColorDrawable(Color.Black.toArgb()))
                    dialogWindow.decorView.elevation = 0f
                    WindowCompat.setDecorFitsSystemWindows(dialogWindow, false)
                    dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // On API 30 and above the window must also be told to fit no inset types;
                        // the attributes are assigned back because changes to the fetched copy
                        // take effect only when set on the window.
                        dialogWindow.attributes = dialogWindow.attributes
                            .apply {
                                setFitInsetsTypes(0)
                            }
                    }
                    // MATCH_PARENT in both directions makes the window fill the screen, since the
                    // platform default width was turned off in the dialog properties.
                    dialogWindow.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                    )
                }
            }
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = IptvBlack,
                contentColor = Color.White
            ) {
                // With the window edge to edge, safe-drawing padding keeps the header and text
                // clear of system bars and cutouts; consuming those insets stops nested content
                // from padding for them a second time.
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(WindowInsets.safeDrawing.asPaddingValues())
                        .consumeWindowInsets(WindowInsets.safeDrawing)
                ) {
                    // Keep the header controls drawn above the document list.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .zIndex(1f)
                            .graphicsLayer()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = PremiumCrown,
                            contentDescription = "IPTV Premium",
                            tint = IptvGold,
                            modifier = Modifier.size(32.dp)
                        )
                        Text(
                            "Условия использования IPTV Premium",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 12.dp)
                        )
                        // The close button clears the same flag as a dismiss request or back, so
                        // every way out ends in the same state.
                        IconButton(onClick = { showTerms = false }) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "Вернуться в настройки"
                            )
                        }
                    }

                    // Weight 1 gives the list all height left under the header, and the bottom
                    // padding leaves room after the last paragraph.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .testTag("premium_terms_document"),
                        state = documentListState,
                        contentPadding = PaddingValues(
                            start = 24.dp,
                            top = 0.dp,
                            end = 24.dp,
                            bottom = 64.dp
                        ),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // Trimming drops the leading newline so the header removal can match at
                        // the very start of the default text; a terms string without that exact
                        // header passes through unchanged.
                        val paragraphs = terms
                            .trim()
                            .removePrefix("Редакция: 1.0\nДата: 14 октября 2026 года\n\n")
                            .split("\n\n")

                        // Items are keyed by position, so repeated paragraph texts are allowed.
                        items(paragraphs) { paragraph: String ->
                            MobilePremiumConsentParagraph(paragraph)
                        }
                    }
                }
            }
        }
    }
}

// One paragraph of the terms; the numbered section titles ("1. О сервисе") stand out in gold.
@Composable
private fun MobilePremiumConsentParagraph(paragraph: String) {
    // The anchor is tested only at the start of the whole paragraph, so "3. Оплата и продление" is
    // styled as a title, while a body paragraph, or a number that only appears on a later line,
    // stays white body text.
    val heading = Regex("^\\d+\\. ").containsMatchIn(paragraph)
    Text(
        paragraph,
        color = if (heading) IptvGold else Color.White,
        style = if (heading) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge
    )
}
