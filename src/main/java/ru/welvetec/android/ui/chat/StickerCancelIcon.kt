/*
 * Draws the cancel cross icon, tinted with the theme foreground colour, with a localized
 * description that accessibility services read aloud.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors

@Composable
private fun StickerCancelIcon(colors: WelveTecColors) {
    // With no size modifier, Icon draws the vector at the Material default icon size.
    Icon(
        imageVector = ImageVector.vectorResource(R.drawable.ic_mw_x),
        contentDescription = stringResource(R.string.chat_cancel),
        tint = colors.foreground,
    )
}
