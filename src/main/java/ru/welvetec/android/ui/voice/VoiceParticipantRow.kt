/*
 * Renders one voice-channel participant as a single row: avatar, a one-line name, then status
 * icons. Display data is merged from the optional User record and the participant entry, with the
 * User value preferred where both exist. Each status icon appears only when its flag is set, in a
 * fixed order.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.model.User

/**
 * The label falls back in order: the member's non-blank name, then the participant's non-blank
 * name, then the first 8 characters of userId (fewer if the id is shorter). For example, userId
 * "a1b2c3d4e5" with both names blank shows as "a1b2c3d4".
 */
@Composable
fun VoiceParticipantRow(
  person: ChannelParticipant,
  member: User?,
  modifier: Modifier = Modifier
) {
  val c = WelveTecThemeTokens.colors
  // Показываем имя с фолбэком на id — не пустую полосу
  val label = member?.bestName?.takeIf { it.isNotBlank() }
    ?: person.bestName?.takeIf { it.isNotBlank() }
    ?: person.userId.take(8)
  // The 40dp minimum height keeps rows the same height even when no icon is shown.
  Row(
    modifier = modifier.fillMaxWidth().heightIn(min = 40.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The seed is userId, not the label. The avatar URL prefers the member's, and profileColor
    // comes only from the member.
    Avatar(
      seed = person.userId,
      name = label,
      size = 28.dp,
      avatarUrl = member?.avatarUrl ?: person.avatarUrl,
      profileColor = member?.profileColor
    )
    // Имя во всю доступную ширину, одной строкой с многоточием.
    Text(
      label,
      modifier = Modifier.weight(1f),
      fontSize = 13.sp,
      color = c.foreground,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis
    )
    // Значки состояния участника.
    if (person.forceMuted || person.muted != null) {
      // A forced mute overrides muted. With muted=false and no forced mute, the mic-on icon shows.
      // With muted=false and forceMuted=true, mic-off shows. With muted=null and no forced mute,
      // the outer check shows nothing.
      val micOn = !person.forceMuted && person.muted != true
      Icon(
        ImageVector.vectorResource(if (micOn) R.drawable.ic_mw_mic else R.drawable.ic_mw_mic_off),
        contentDescription = stringResource(if (micOn) R.string.voice_microphone_on else R.string.voice_muted),
        tint = c.mutedForeground,
        modifier = Modifier.size(16.dp)
      )
    }
    // Activity icons such as this one use the brand tint, while the mic and deafen icons use the
    // muted tint.
    if (person.videoOn) {
      Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_video),
        contentDescription = stringResource(R.string.voice_camera_on),
        tint = c.brand,
        modifier = Modifier.size(16.dp)
      )
    }
    if (person.deafened) {
      Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_headphone_off),
        contentDescription = stringResource(R.string.voice_deafen),
        tint = c.mutedForeground,
        modifier = Modifier.size(16.dp)
      )
    }
    if (person.screenShare) {
      Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_monitor),
        contentDescription = stringResource(R.string.voice_screen_sharing),
        tint = c.brand,
        modifier = Modifier.size(16.dp)
      )
    }
    if (person.watching) {
      Icon(
        Icons.Outlined.PlayCircleOutline,
        contentDescription = stringResource(R.string.voice_watching),
        tint = c.brand,
        modifier = Modifier.size(16.dp)
      )
    }
    if (person.listeningMusic) {
      Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_music2),
        contentDescription = stringResource(R.string.voice_listening_music),
        tint = c.brand,
        modifier = Modifier.size(16.dp)
      )
    }
  }
}
