/*
 * Keeps fixed icon and label content for a mobile player screen as values that are created once,
 * so every use passes the same lambda instance; accent icons use MobileGold and the rest use
 * white.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Collects Composable lambdas for one screen/overlay and gives argument functions a stable function value across recompositions.
 */
internal object `ComposableSingletons$MobilePremiumPlayerScreenKt` {
    /**
     * The second argument is the content description that accessibility services read for this
     * back-arrow icon.
     */
    internal val `lambda$-533337439`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Назад", tint = MobileGold)
    }

    internal val `lambda$1011249691`: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Меню", tint = Color.White)
    }

    internal val `lambda$1791529763`: @Composable () -> Unit = {
        Text("Программа")
    }

    internal val `lambda$1512163262`: @Composable () -> Unit = {
        Text("Аудиодорожка")
    }

    internal val `lambda$-1607676299`: @Composable () -> Unit = {
        Text("Субтитры")
    }

    internal val `lambda$-1844333147`: @Composable () -> Unit = {
        Icon(Icons.Default.Menu, "Каналы", tint = MobileGold)
    }

    /**
     * This value has a RowScope receiver, so it fits only slots typed RowScope.() -> Unit; the
     * plain () -> Unit values cannot be used there.
     */
    internal val `lambda$-1654669408`: @Composable RowScope.() -> Unit = {
        Text("В эфир", color = MobileGold)
    }

    internal val `lambda$-479855863`: @Composable RowScope.() -> Unit = {
        Text("Повторить LIVE")
    }

    internal val `lambda$343119986`: @Composable RowScope.() -> Unit = {
        Text("Назад")
    }

    /**
     * This is the same back-arrow icon as above, but white and with its own description, so it
     * needs a separate value.
     */
    internal val `lambda$1512595876`: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Выйти из полного экрана", tint = Color.White)
    }

    internal val `lambda$267453552`: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * This icon has the same text as the RowScope label above, but it fills an icon slot, so both
     * values are kept.
     */
    internal val `lambda$-1617905518`: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
    }

}
