/*
 * Draws one Material 3 button where size sets the content padding, variant sets the container fill
 * and whether a border is drawn, and the content color is OnPrimary in every variant.
 */
package com.zalnovik.app.player.streamcore

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** The player's button in its three styles and sizes, with an optional icon before the text. */
@Composable
fun IPTVButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Primary,
    size: ButtonSize = ButtonSize.Medium,
    leadingIcon: ImageVector? = null,
) {
    // Padding grows with size, horizontal then vertical: Small 12/6 dp, Medium 16/10 dp, Large
    // 24/14 dp.
    val padding = when (size) {
        ButtonSize.Small -> PaddingValues(horizontal = 12.dp, vertical = 6.dp)
        ButtonSize.Medium -> PaddingValues(horizontal = 16.dp, vertical = 10.dp)
        ButtonSize.Large -> PaddingValues(horizontal = 24.dp, vertical = 14.dp)
    }
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = when (variant) {
                ButtonVariant.Primary -> Primary
                ButtonVariant.Secondary -> Secondary
                // Outline has no fill of its own, so its shape shows only through the 1 dp Primary
                // border, which no other variant gets.
                ButtonVariant.Outline -> Transparent
            },
            contentColor = OnPrimary,
        ),
        border = if (variant == ButtonVariant.Outline) BorderStroke(1.dp, Primary) else null,
        contentPadding = padding,
    ) {
        // With no icon the text starts at the padding edge; with one, an 18 dp icon without a
        // content description and an 8 dp gap come first.
        leadingIcon?.let {
            Icon(it, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}
