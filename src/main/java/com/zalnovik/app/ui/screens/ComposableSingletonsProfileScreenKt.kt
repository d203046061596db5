/*
 * Holds the profile screen's fixed dialog texts and one action-card builder as lambda values, each
 * created once when the object is first used and then reused. Button labels carry a RowScope
 * receiver, and titles and messages take none. EmailActionCard forwards its call arguments to
 * ProfileActionCard. The only shared state is these read-only vals.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zalnovik.app.ui.theme.NetflixRed

// Capture-free composable lambdas used by ProfileScreen, created once and shared. (Named apart from
// ComposableSingletons$ProfileScreenKt, the class the Compose compiler makes for ProfileScreen.kt.)
internal object ProfileScreenSingletons {
    /**
     * The color is a packed Long passed to the Color(Long) overload, unlike the named colors the
     * other labels use.
     */
    @get:JvmName("getLambda\$1988000236\$app_release")
    internal val DeleteButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Color(4294931572), fontWeight = FontWeight.Black)
    }

    /**
     * Renders exactly what CancelButtonLabelBold renders, but the two are separate instances, so
     * editing one leaves the other unchanged.
     */
    @get:JvmName("getLambda\$705827950\$app_release")
    internal val CancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = Color.White, fontWeight = FontWeight.Bold)
    }

    @get:JvmName("getLambda\$546841395\$app_release")
    internal val DeleteDeviceTitle: @Composable () -> Unit = {
        Text("Удалить это устройство?", fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$_94244748\$app_release")
    internal val DeleteDeviceMessage: @Composable () -> Unit = {
        Text("На этом устройстве будет выполнен выход из аккаунта ZalnoVik. Данные аккаунта не удалятся.")
    }

    /**
     * Takes its values per call instead of capturing them, so it stays one shared instance. The
     * arguments are reordered: containerColor moves first, and false, the email icon and AppBlue
     * are fixed around title and subtitle.
     */
    @get:JvmName("getLambda\$2031226566\$app_release")
    internal val EmailActionCard: @Composable (String, String, Long, () -> Unit) -> Unit = { title: String, subtitle: String, containerColor: Long, open: () -> Unit ->
        ProfileActionCard(containerColor, false, Icons.Default.Email, title, subtitle, AppBlue, open)
    }

    /**
     * Identical to CloseButtonLabelAlt and CloseButtonLabelLast, so a text or color change must be
     * made in all three to keep them matching.
     */
    @get:JvmName("getLambda\$_1517124083\$app_release")
    internal val CloseButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = NetflixRed, fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$1361617108\$app_release")
    internal val MyDevicesTitle: @Composable () -> Unit = {
        Text("Мои устройства", fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$1618349275\$app_release")
    internal val CloseButtonLabelAlt: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = NetflixRed, fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$_243505612\$app_release")
    internal val SwitchProfileTitle: @Composable () -> Unit = {
        Text("Смена профиля", fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$1875869496\$app_release")
    internal val CancelButtonLabelBold: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = Color.White, fontWeight = FontWeight.Bold)
    }

    @get:JvmName("getLambda\$1891450387\$app_release")
    internal val AvatarSettingsTitle: @Composable () -> Unit = {
        Text("Настройка аватара", fontWeight = FontWeight.Black)
    }

    /**
     * AppMuted, like AppBlue, is neither imported nor qualified, so it resolves from this package.
     */
    @get:JvmName("getLambda\$_761367173\$app_release")
    internal val ResetButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Сбросить", color = AppMuted, fontWeight = FontWeight.Bold)
    }

    @get:JvmName("getLambda\$_1776007619\$app_release")
    internal val ProfileAvatarTitle: @Composable () -> Unit = {
        Text("Аватар профиля", fontWeight = FontWeight.Black)
    }

    @get:JvmName("getLambda\$_1948821500\$app_release")
    internal val CloseButtonLabelLast: @Composable RowScope.() -> Unit = {
        Text("Закрыть", color = NetflixRed, fontWeight = FontWeight.Black)
    }
}
