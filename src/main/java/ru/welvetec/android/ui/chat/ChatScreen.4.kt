/*
 * Builds a chat message's footer (pin icon, edited label, time, and a delivery mark on the
 * sender's own messages) and a custom layout that puts this footer on the message text's last line
 * when there is room, or below the text when there is not. The text reports its layout result
 * through onTextLayout into a one-slot holder, and the measure policy reads that holder to find
 * where the last line ends. The footer is always placed at the bottom-right corner of the
 * resulting box.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.DeliveryMark
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Message

@Composable
private fun MessageMeta(
    message: Message,
    isMine: Boolean,
    isRead: Boolean,
    modifier: Modifier = Modifier,
    onPhoto: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    // Over a photo the footer is drawn in white, otherwise in the theme's muted foreground.
    val metaColor = if (onPhoto) Color.White else colors.mutedForeground
    Row(
        modifier = modifier.testTag("message-footer-${message.id}"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (message.isPinned) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_pin),
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = metaColor,
            )
        }
        if (message.isEdited) {
            Text(
                stringResource(R.string.chat_edited),
                color = metaColor,
                fontSize = 11.sp,
            )
        }
        val createdAt = message.createdAt
        // The time string is built again only when createdAt changes.
        val time = remember(createdAt) { shortTime(message.createdAt) }
        Text(
            time,
            color = metaColor,
            fontSize = 11.sp,
        )
        if (isMine) {
            // A null tint leaves DeliveryMark's own colour in place, and only photo footers force
            // white.
            DeliveryMark(
                status = message,
                isRead = isRead,
                tint = if (onPhoto) Color.White else null,
            )
        }
    }
}

@Composable
private fun TextWithMessageMeta(
    formatted: FormattedMessage,
    body: String,
    fontSize: TextUnit,
    message: Message,
    isMine: Boolean,
    isRead: Boolean,
    onOpen: (String) -> Unit,
    onMention: (String) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // A plain array is not Compose state, so writing the layout result into it during measurement
    // starts no recomposition, and remember keeps the same holder across recompositions.
    val measuredText = remember { arrayOfNulls<TextLayoutResult>(1) }
    // Places the meta row on the last text line when it fits, otherwise below the text.
    val policy = remember(measuredText) {
        MeasurePolicy { measurables, constraints ->
            val measureConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // The indices follow the order of the Layout content: 0 is the text and 1 is the
            // footer.
            val meta = measurables[1].measure(measureConstraints)
            val text = measurables[0].measure(measureConstraints)
            // This is filled by onTextLayout while the text is measured just above, so the !!
            // depends on measuring the text first.
            val result = measuredText[0]!!
            val lastLine = result.lineCount - 1
            // Example: a last line ending at 120.3px gives 121, and with 8dp = 16px at density 2
            // and a 60px footer, the sum is 197, which fits a 240px maximum.
            val lastLineWidth = ceil(
                kotlin.math.max(result.getLineLeft(lastLine), result.getLineRight(lastLine)),
            ).toInt()
            val spacingPx = 8.dp.roundToPx()
            val fitsOnLastLine = lastLineWidth + spacingPx + meta.width <= constraints.maxWidth
            // In the fitting case, a 230px-wide text block gives max(230, 197) = 230.
            val width = constraints.constrainWidth(
                kotlin.math.max(
                    text.width,
                    if (fitsOnLastLine) lastLineWidth + spacingPx + meta.width else meta.width,
                ),
            )
            val lineGapPx = 2.dp.roundToPx()
            val height = constraints.constrainHeight(
                if (fitsOnLastLine) {
                    kotlin.math.max(text.height, meta.height) + lineGapPx
                } else {
                    // When the footer does not fit, the two are stacked with a 3dp gap, and the
                    // box is at least as wide as the footer.
                    text.height + 3.dp.roundToPx() + meta.height
                },
            )
            layout(width, height) {
                text.placeRelative(0, 0)
                // Anchoring to the bottom-right corner puts the footer beside the last line when
                // it fits and below the text otherwise.
                meta.placeRelative(width - meta.width, height - meta.height)
            }
        }
    }

    Layout(
        content = {
            RichMessageText(
                text = body,
                modifier = Modifier.testTag("message-text-${message.id}"),
                fontSize = fontSize,
                color = colors.foreground,
                onOpen = onOpen,
                onMention = onMention,
                formatted = formatted,
                onTextLayout = remember(measuredText) { { result: TextLayoutResult -> measuredText[0] = result } },
            )
            MessageMeta(message, isMine, isRead)
        },
        modifier = Modifier,
        measurePolicy = policy,
    )
}
