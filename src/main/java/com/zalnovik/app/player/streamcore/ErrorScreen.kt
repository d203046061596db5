/*
 * Renders a centered, full-screen error state: a tinted square, a bold localized title, the
 * caller's message and a large retry button that calls onRetry. modifier styles the outer column,
 * while buttonModifier goes only to the button, so a caller can, for example, attach a focus
 * requester to the retry action without changing the layout.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalnovik.app.R

/**
 * Full-screen error state with a message and a retry button.
 */
@Composable
fun ErrorScreen(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    buttonModifier: Modifier = Modifier,
) {
    // fillMaxSize and padding are appended after the caller's modifier, so the screen always fills
    // its parent with a 24dp inset, and Center arrangement places the whole stack in the vertical
    // middle.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The card has empty content, so it draws only an 80dp square filled with the Error color
        // at 10% alpha.
        Card(
            modifier = Modifier.size(80.dp),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = Error.copy(alpha = 0.1f)
            )
        ) {}

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = stringResource(R.string.sc_player_error_title),
            color = TextPrimary,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )

        Spacer(modifier = Modifier.height(8.dp))

        // widthIn caps the message at 400dp, so long text wraps into centered lines instead of
        // spanning a wide TV screen.
        Text(
            text = message,
            color = TextSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 400.dp)
        )

        Spacer(modifier = Modifier.height(32.dp))

        IPTVButton(
            text = stringResource(R.string.sc_player_error_retry),
            onClick = onRetry,
            modifier = buttonModifier,
            variant = ButtonVariant.Primary,
            size = ButtonSize.Large,
            leadingIcon = Icons.Default.Refresh
        )
    }
}
