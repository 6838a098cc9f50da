/*
 * Lays out a fullscreen view with a top bar above a content slot. The bar holds a close button, a
 * one-line title and a participant menu supplied by the caller. The content slot takes all the
 * height left under the bar.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
private fun VoiceFullscreenContent(
  name: String,
  onClose: () -> Unit,
  participantMenu: @Composable () -> Unit,
  content: @Composable (Modifier) -> Unit,
) {
  // safeDrawingPadding keeps both the bar and the content clear of system bars and display
  // cutouts.
  Column(
    Modifier
      .fillMaxSize()
      .safeDrawingPadding(),
  ) {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onClick = onClose) {
        Icon(Icons.Default.ExitToApp, contentDescription = "К сетке")
      }
      // weight(1f) gives the title the row's leftover width, which keeps the menu at the right
      // end; long names are cut with an ellipsis.
      Text(
        name,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      participantMenu()
    }
    // The slot gets a modifier that is already weighted to fill the height under the bar and
    // tagged for UI tests, so the content fills that space only if it applies this modifier.
    content(Modifier.fillMaxWidth().weight(1f).testTag("voice-screen-fullscreen"))
  }
}
