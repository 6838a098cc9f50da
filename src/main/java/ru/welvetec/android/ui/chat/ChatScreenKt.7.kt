/*
 * Shows a chat message's text in a modal dialog so the user can select and copy parts of it. The
 * JvmName annotation names the JVM class that holds this file's top-level functions.
 */
@file:JvmName("ChatScreenKt")

package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

// Dialog that shows the message text in a scrollable, selectable container.
@Composable
private fun SelectTextDialog(text: String, onDismiss: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    // This function keeps no visibility state, so the caller must stop composing it when onDismiss
    // runs.
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters. The outer padding insets the card. Clip comes before background
        // so the color follows the surface shape. The last padding spaces the content inside the
        // card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .clip(WelveTecShapes.surface)
                .background(colors.card)
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.chat_select_text),
                color = colors.mutedForeground,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            // heightIn comes before verticalScroll, so the scroll viewport is capped at 420dp and
            // a long message scrolls inside it.
            SelectionContainer(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Only this Text sits inside SelectionContainer, so the heading above cannot be
                // selected.
                Text(
                    text = text,
                    color = colors.foreground
                )
            }
        }
    }
}
