/*
 * Draws the 20 dp search glyph from a vector drawable, tinted with the theme's muted foreground
 * colour passed in at construction. It has no content description, so screen readers skip it as
 * decorative.
 */
package ru.welvetec.android.ui.music

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors

internal class MusicScreenSearchIcon(
    private val colors: WelveTecColors,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_mw_search),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.mutedForeground,
        )
    }
}
