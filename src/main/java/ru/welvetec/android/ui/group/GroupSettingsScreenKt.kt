/*
 * Renders one voice channel as a card whose header row joins the channel when tapped, with an
 * indented list of current participants below it. Join and delete are plain callbacks passed in by
 * the caller, and participant rows take their user details from the supplied members list.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.voice.VoiceParticipantRow
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.User

// Draws one voice channel with its join and delete actions and the list of its participants.
@Composable
fun ChannelRow(
    channel: Channel,
    members: List<User>,
    canManage: Boolean,
    onDelete: () -> Unit,
    onJoin: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    Column(
        modifier = Modifier.fillMaxWidth().solidCard(WelveTecShapes.surface),
    ) {
        // The whole header row is the join target, but clickable is disabled when channel.canJoin
        // is false, so onJoin is never called from a tap on a channel the user cannot join.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = channel.canJoin, onClick = onJoin)
                .heightIn(min = 48.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.mutedForeground,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(channel.name, color = colors.foreground, fontSize = 15.sp)
                // The subtitle shows the participant count only for joinable channels; a
                // non-joinable channel with 3 participants shows the voice_role_error text instead
                // of the count.
                Text(
                    if (channel.canJoin) {
                        stringResource(R.string.voice_channel_summary, channel.participants.size)
                    } else {
                        stringResource(R.string.voice_role_error)
                    },
                    color = colors.mutedForeground,
                    fontSize = 12.sp,
                )
            }
            // The delete button is drawn only when canManage is true.
            if (canManage) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_trash2),
                    description = stringResource(R.string.group_channel_delete),
                    onClick = onDelete,
                )
            }
        }
        // With no participants, the indented block and its bottom padding are left out entirely.
        if (channel.participants.isNotEmpty()) {
            // A start of 40dp lines participants up under the channel name: 12dp row padding +
            // 18dp icon + 10dp spacing = 40dp.
            Column(modifier = Modifier.padding(start = 40.dp, end = 14.dp, bottom = 10.dp)) {
                // Each participant is matched to a member by userId, keeping the first match. If
                // no member matches, VoiceParticipantRow receives a null user.
                channel.participants.forEach { participant ->
                    VoiceParticipantRow(
                        participant = participant,
                        user = members.firstOrNull { it.id == participant.userId },
                    )
                }
            }
        }
    }
}
