/*
 * Draws the gallery viewer's white save icon: a check mark labelled as saved once saveState is
 * Saved, otherwise a download arrow labelled as save.
 */
package ru.welvetec.android.ui.media

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import ru.welvetec.android.R

internal class GallerySaveIcon(
  private val saveState: GallerySaveState?,
) {
  @Composable
  operator fun invoke() {
    // Every state other than Saved, null included, falls back to the download icon, and the content
    // description below follows the same test so icon and label always match.
    val iconRes =
      if (saveState == GallerySaveState.Saved) R.drawable.ic_mw_circle_check
      else R.drawable.ic_mw_download
    val vector = ImageVector.vectorResource(iconRes)
    Icon(
      imageVector = vector,
      contentDescription =
        stringResource(
          if (saveState == GallerySaveState.Saved) R.string.media_saved else R.string.media_save,
        ),
      tint = Color.White,
    )
  }
}
