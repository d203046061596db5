/*
 * Shows one error text beside a button in a padded, vertically centred row, and pressing the
 * button passes null to setErrorMessage with the shared error state. The text is fixed when the
 * row is built, so a new message needs a new TVScreenErrorRow.
 */
package com.zalnovik.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Error banner row (dismissible).
class TVScreenErrorRow(
    private val text: String,
    private val errorMessageState: MutableState<String?>
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) @Composable {
            // weight(1f) gives the text all the width the button does not take, so a long message
            // wraps instead of pushing the button out of the row.
            Text(
                text = text,
                modifier = Modifier.weight(1f),
                color = Color.White
            )
            TextButton(
                onClick = { setErrorMessage(errorMessageState, null) },
                content = ComposableSingletonsTVScreenKt.lambda7AppRelease()
            )
        }
    }
}
