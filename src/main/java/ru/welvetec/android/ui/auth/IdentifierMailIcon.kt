/*
 * Shows the mail vector drawable as a 20 dp decorative icon, with no content description, tinted
 * with the muted foreground color of the WelveTecColors passed in; the instance is called like a
 * composable function through invoke.
 */
package ru.welvetec.android.ui.auth

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors

internal class IdentifierMailIcon(private val colors: WelveTecColors) {
    @Composable
    operator fun invoke() {
        val icon = ImageVector.vectorResource(R.drawable.ic_mw_mail)
        return Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colors.mutedForeground,
        )
    }
}
