/*
 * Holds fixed, parameterless composable slots for the support screen: text labels for loading more
 * tickets or messages, repeating a check, starting a new ticket, refreshing, and allowing a
 * resend, plus a white back-arrow icon. Each slot is built once when the file loads, through
 * composableLambdaInstance with tracked = false. None of them captures any value, so the same
 * instance can be reused on every recomposition instead of a new lambda being created each time.
 * No call order matters.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val moreTicketsLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 2070366008,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Ещё обращения")
    }
)

internal val retryCheckLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 787876213,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Повторить проверку")
    }
)

internal val newTicketLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 2104025952,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Новое обращение")
    }
)

internal val refreshTicketsLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 766332973,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Обновить")
    }
)

/**
 * The key is negative; only the key is seen by the runtime.
 */
internal val backArrowIcon = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -1995688874,
    tracked = false,
    block = @Composable {
        // The tint is fixed to white. The content description gives screen readers the word
        // "Назад" (Back), and the auto-mirrored arrow flips in right-to-left layouts.
        androidx.compose.material3.Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = androidx.compose.ui.graphics.Color.White
            )
    }
)

internal val olderMessagesLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = -1945496109,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Ещё сообщения")
    }
)

internal val refreshMessagesLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 369283372,
    tracked = false,
    block = @Composable {
        // Both this label and the tickets refresh label read "Обновить", but this one sets its
        // text to 12 sp. That size difference is why the two slots are kept separate.
        androidx.compose.material3.Text("Обновить", fontSize = 12.sp
            )
    }
)

internal val allowResendLabel = androidx.compose.runtime.internal.composableLambdaInstance(
    key = 288802213,
    tracked = false,
    block = @Composable {
        androidx.compose.material3.Text("Историю проверил, разрешить новую отправку")
    }
)
