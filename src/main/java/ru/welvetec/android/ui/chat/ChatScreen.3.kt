/*
 * Draws one call entry in a chat timeline as a centred glass pill holding a call-type icon, a
 * title and an optional duration. The CallNotice fields drive everything: video picks the icon,
 * missed turns the icon and title to the danger colour, and a null duration leaves out the last
 * text.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Private top-level, so only this file can use it; the passed modifier goes on the outer
 * full-width row, not on the pill.
 */
@Composable
private fun CallBubble(
    call: CallNotice,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    // The outer row spans the width and centres its child, so the pill stays in the middle however
    // short its content is.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // liquidGlass comes before padding, so the glass shape covers the padded area around the
        // icon and texts.
        Row(
            modifier = Modifier
                .liquidGlass(shape = WelveTecShapes.inset, fallbackCornerRadius = 26.dp)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription keeps the icon out of accessibility; the title text
            // carries the meaning.
            Icon(
                imageVector = ImageVector.vectorResource(
                    if (call.video) R.drawable.ic_mw_video else R.drawable.ic_mw_phone,
                ),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (call.missed) colors.danger else colors.mutedForeground,
            )
            Text(
                text = stringResource(call.titleRes),
                color = if (call.missed) colors.danger else colors.foreground,
                fontSize = 13.sp,
            )
            // When duration is null nothing is composed here, so the pill holds only the icon and
            // title.
            call.duration?.let {
                Text(
                    text = it,
                    color = colors.mutedForeground,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
