/*
 * Renders a sticker pack's section heading as muted, semibold 13sp text.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.network.api.StickerPack

@Composable
private fun LazyItemScope.StickerPackTitle(
    pack: StickerPack,
    colors: WelveTecColors,
) {
    // The "favorites" id is checked first, so it always gets the localized favorites label
    // whatever its title. Any other pack whose title is empty or only whitespace falls back to the
    // generic stickers label.
    val title = when {
        pack.id == "favorites" -> stringResource(R.string.stickers_favorites)
        pack.title.isBlank() -> stringResource(R.string.chat_stickers)
        else -> pack.title
    }
    Text(
        title,
        color = colors.mutedForeground,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 14.dp),
    )
}
