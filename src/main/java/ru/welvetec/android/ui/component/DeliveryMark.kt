/*
 * Renders a 14 dp delivery-status icon for a message, picking glyph, spoken label and colour from
 * its delivery state and read flag.
 */
package ru.welvetec.android.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message

@Composable
internal fun DeliveryMark(
    message: Message,
    isRead: Boolean,
    tint: Color? = null,
) {
    val colors = WelveTecThemeTokens.colors
    // Pending and Sending share the clock glyph. The when has no else, so a new DeliveryState must
    // be handled here.
    val (icon, labelRes) = when (message.delivery) {
      DeliveryState.Pending,
      DeliveryState.Sending -> ImageVector.vectorResource(R.drawable.ic_mw_clock) to R.string.delivery_sending
      DeliveryState.Sent -> {
        // isRead matters only for Sent, where it switches between a double check and a single
        // check.
        if (isRead) {
          ImageVector.vectorResource(R.drawable.ic_mw_check_check) to R.string.delivery_read
        } else {
          ImageVector.vectorResource(R.drawable.ic_mw_check) to R.string.delivery_delivered
        }
      }
      DeliveryState.Failed -> ImageVector.vectorResource(R.drawable.ic_mw_alert_circle) to R.string.delivery_failed
    }
    Icon(
      imageVector = icon,
      contentDescription = stringResource(labelRes),
      modifier = Modifier.size(14.dp),
      tint = when {
        // Failed and Sent always use theme colours, so tint affects only Pending and Sending, and
        // falls back to the muted foreground when null.
        message.delivery == DeliveryState.Failed -> colors.danger
        message.delivery == DeliveryState.Sent -> colors.brand
        else -> tint ?: colors.mutedForeground
      },
    )
}
