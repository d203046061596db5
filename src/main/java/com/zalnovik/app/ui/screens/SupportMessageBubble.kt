/*
 * Draws one support chat message as a padded column: a bold sender label for messages not from the
 * user, then the message text, then a smaller, dimmed timestamp at the end edge.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
internal fun MessageBubble(userMessage: Boolean, message: JSONObject) {
    Column(
        modifier = Modifier
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only non-user messages get the label, so user messages start straight with their text.
        if (!userMessage) {
            Text(
                "ZalnoVik",
                color = Color(0xFFFF7D82),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        // org.json's getString throws if "message" is missing, so every message object shown here
        // must carry that key.
        Text(
            message.getString("message"),
            color = Color.White,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )
        // The timestamp comes from supportDateLabel with true as its second argument, and
        // align(Alignment.End) overrides the column's start alignment for this line only.
        Text(
            supportDateLabel(message.getString("created_at"), true),
            color = Color.White.copy(alpha = .6f),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .align(Alignment.End)
                .padding(top = 4.dp)
        )
    }
}
