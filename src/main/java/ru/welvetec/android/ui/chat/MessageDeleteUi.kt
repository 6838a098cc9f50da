/*
 * Renders the chat's message-deletion UI: a sheet for picking how the selected messages are
 * deleted, and a banner that counts down a pending deletion and offers undo. DeleteMessageChooser
 * builds each choice from the private SheetActionRow, and each choice closes the sheet before it
 * reports a MessageDeleteScope to the caller. UndoDeletionBanner keeps no state of its own. It
 * reads count and secondsLeft from the DeleteUndo it is given and redraws as the caller passes new
 * values. When secondsLeft is zero or below, it swaps the countdown for a submitting label and
 * disables undo.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.MessageDeleteScope

/**
 * Delete chooser for the selected messages, shown as a [GlassActionSheet]:
 * "for me" is always offered, "for everyone" only when [canDeleteForAll] is true.
 */
@Composable
internal fun DeleteMessageChooser(
    count: Int,
    canDeleteForAll: Boolean,
    onDismiss: () -> Unit,
    onChoose: (MessageDeleteScope) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors

    // The sheet content is re-provided with the density of the surrounding
    // composition.
    val sheetDensity = LocalDensity.current

    GlassActionSheet(onDismiss = onDismiss) {
        // The density is read outside the sheet's content lambda, so the value provided here comes
        // from the caller's composition rather than from anything set inside GlassActionSheet.
        CompositionLocalProvider(LocalDensity provides sheetDensity) {
            // count is passed twice: once to pick the plural form and once as the format argument.
            // For example, 3 selects the plural form for three and prints 3.
            Text(
                text = pluralStringResource(R.plurals.message_delete_chooser_title, count, count),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = colors.mutedForeground,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            )
            // onDismiss runs before onChoose, so the sheet is closed by the time the caller
            // receives the chosen scope.
            SheetActionRow(
                label = stringResource(R.string.message_delete_chooser_for_me),
                center = false,
                foreground = colors.foreground,
                mutedForeground = colors.mutedForeground,
                onClick = {
                    onDismiss()
                    onChoose(MessageDeleteScope.Me)
                },
            )
            // When deletion for everyone is not allowed, this row is left out entirely, and only
            // "for me" and cancel remain.
            if (canDeleteForAll) {
                SheetActionRow(
                    label = stringResource(R.string.message_delete_chooser_for_everyone),
                    center = false,
                    foreground = colors.danger,
                    mutedForeground = colors.mutedForeground,
                    testTag = "message-delete-for-everyone",
                    onClick = {
                        onDismiss()
                        onChoose(MessageDeleteScope.All)
                    },
                )
            }
            // Cancel only dismisses and never calls onChoose. Its label is centred, unlike the two
            // choices above it.
            SheetActionRow(
                label = stringResource(R.string.action_cancel),
                center = true,
                foreground = colors.foreground,
                mutedForeground = colors.mutedForeground,
                onClick = onDismiss,
            )
        }
    }
}

/**
 * Delayed-deletion countdown with an undo action, rendered as a compact
 * liquid-glass card.
 */
@Composable
internal fun UndoDeletionBanner(
    deletion: DeleteUndo,
    onUndo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val shape = WelveTecShapes.surface

    // The card is capped at 360dp but fills any narrower container. Its card-coloured background
    // is drawn at alpha 0.92. There is no top padding because the inner text column adds 8dp
    // vertically.
    Column(
        modifier = modifier
            .widthIn(max = 360.dp)
            .fillMaxWidth()
            .testTag("message-delete-undo")
            .liquidGlass(shape, 24.dp)
            .background(colors.card.copy(alpha = 0.92f), shape)
            .padding(start = 12.dp, end = 6.dp, bottom = 10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the button leaves, which keeps the
            // undo button at the row's end.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 8.dp),
            ) {
                Text(
                    text = stringResource(R.string.message_delete_pending_count, deletion.count),
                    fontSize = 13.sp,
                    color = colors.foreground,
                )
                // A positive secondsLeft shows the countdown, so 3 prints 3. A value of 0 or below
                // switches to the submitting label.
                Text(
                    text = if (deletion.secondsLeft > 0) {
                        stringResource(
                            R.string.message_delete_countdown,
                            deletion.secondsLeft,
                        )
                    } else {
                        stringResource(R.string.message_delete_submitting)
                    },
                    fontSize = 11.sp,
                    color = colors.mutedForeground,
                )
            }
            // Undo is enabled by the same secondsLeft > 0 test as the label above, so it becomes
            // untappable as soon as the submitting text appears. The progress bar below divides
            // secondsLeft by 10, so 4 seconds left fills 0.4 of the bar.
            TextButton(
                onClick = onUndo,
                enabled = deletion.secondsLeft > 0,
            ) {
                Text(
                    text = stringResource(R.string.message_delete_undo),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("message-delete-undo-action"),
                )
            }
        }
        // Remaining countdown as a fraction of a ten-second window.
        LinearProgressIndicator(
            progress = { deletion.secondsLeft / 10f },
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 6.dp)
                .height(2.dp),
            color = colors.brand,
            trackColor = colors.brand.copy(alpha = 0.15f),
        )
    }
}

/**
 * One full-width choice of an action sheet: a hairline in [mutedForeground] above the label, which
 * is centred when [center] is set and drawn in [foreground]. [testTag], when given, marks the row.
 */
@Composable
private fun SheetActionRow(
    label: String,
    center: Boolean,
    foreground: Color,
    mutedForeground: Color,
    onClick: () -> Unit,
    testTag: String? = null,
) {
    Column(Modifier.fillMaxWidth()) {
        // This empty 1dp Row serves only as the hairline at 12% alpha. It sits above every row,
        // including the first choice, which separates that choice from the sheet's title.
        Row(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(mutedForeground.copy(alpha = 0.12f)),
        ) {}
        // The test tag and clickable are applied before padding, so both the tap area and the
        // tagged node cover the full padded, full-width row and not only the text.
        Text(
            text = label,
            color = foreground,
            fontSize = 16.sp,
            textAlign = if (center) TextAlign.Center else TextAlign.Start,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .clickable(onClick = onClick)
                .padding(horizontal = 18.dp, vertical = 14.dp),
        )
    }
}
