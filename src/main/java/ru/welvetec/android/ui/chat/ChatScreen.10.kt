/*
 * Draws the toolbar shown while chat messages are selected, and provides a pointer modifier for
 * the chat background. SelectionBar holds no state: the caller passes in the count, both
 * permission flags and every callback. The modifier's pointerInput block restarts whenever
 * onDismiss changes, and it runs dismissOnBlankTap for each gesture.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/** Toolbar shown while messages are selected: close, count, copy and the optional forward / delete actions. */
@Composable
private fun SelectionBar(
  count: Int,
  canDelete: Boolean,
  canForward: Boolean,
  onClose: () -> Unit,
  onCopy: () -> Unit,
  onForward: () -> Unit,
  onDelete: () -> Unit,
) {
  // The theme colours are read once and used for both the label colour and the delete button's
  // danger tint.
  val c = WelveTecThemeTokens.colors
  val shape = WelveTecShapes.surface
  // The children are placed in a fixed order: close, label, copy, then forward and delete when
  // allowed. This keeps the action buttons at the trailing edge.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .liquidGlass(shape, cornerRadius = 30.dp)
        .padding(horizontal = 8.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    GlassIconButton(
      icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
      contentDescription = stringResource(R.string.settings_cancel),
      onClick = onClose,
    )
    // weight(1f) gives the label all the width the buttons leave over. A single ellipsized line
    // stops a long localized count from pushing the buttons off the bar.
    Text(
      text = stringResource(R.string.chat_selected_count, count),
      color = c.foreground,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
      modifier = Modifier.weight(1f).padding(start = 4.dp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // Copy is always shown, unlike forward and delete.
    GlassIconButton(
      icon = ImageVector.vectorResource(R.drawable.ic_mw_copy),
      contentDescription = stringResource(R.string.chat_copy),
      onClick = onCopy,
    )
    // When canForward is false, the button is left out entirely, so the bar shrinks instead of
    // showing a disabled button.
    if (canForward) {
      GlassIconButton(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_share2),
        contentDescription = stringResource(R.string.chat_forward),
        onClick = onForward,
      )
    }
    if (canDelete) {
      // Only delete takes the danger tint.
      GlassIconButton(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_trash2),
        contentDescription = stringResource(R.string.chat_delete),
        onClick = onDelete,
        tint = c.danger,
      )
    }
  }
}

/** Dismisses the composer when the user taps a blank area of the chat background. */
fun Modifier.dismissComposerOnBlankTap(onDismiss: () -> Unit): Modifier =
  pointerInput(onDismiss) { awaitEachGesture { dismissOnBlankTap(onDismiss) } }
