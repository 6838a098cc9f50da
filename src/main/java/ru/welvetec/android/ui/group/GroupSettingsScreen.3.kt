/*
 * Builds parts of a group settings screen in Compose: a voice moderation dropdown whose items
 * close the menu and then pass mute, unmute, move or kick to GroupViewModel.moderateVoice, helpers
 * that order members and map roles and tabs to labels, and a centred header built from
 * GroupUiState. The header reads state.chat as nullable, so it still renders with empty text
 * before a chat is present.
 */
package ru.welvetec.android.ui.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.model.User

@Composable
private fun VoiceModerationItems(
    person: ChannelParticipant,
    channel: Channel,
    channels: List<Channel>,
    viewModel: GroupViewModel,
    close: () -> Unit,
) {
    // The label and the action both depend on forceMuted: a muted person gets "unmute" and anyone
    // else gets "mute".
    DropdownMenuItem(
        text = { Text(stringResource(if (person.forceMuted) R.string.voice_moderation_unmute else R.string.voice_moderation_mute)) },
        onClick = { close(); viewModel.moderateVoice(channel.id, person.userId, if (person.forceMuted) "unmute" else "mute") },
    )
    // Move targets appear only when canBeMoved is set. Each other joinable voice channel gets its
    // own item, so two such channels yield two "move to" items, and each passes target.id as the
    // extra argument.
    if (person.canBeMoved) channels
        .filter { it.id != channel.id && it.type == "voice" && it.canJoin }
        .forEach { target ->
            DropdownMenuItem(
                text = { Text(stringResource(R.string.voice_move_to, target.name)) },
                onClick = { close(); viewModel.moderateVoice(channel.id, person.userId, "move", target.id) },
            )
        }
    DropdownMenuItem(
        text = { Text(stringResource(R.string.voice_moderation_kick)) },
        onClick = { close(); viewModel.moderateVoice(channel.id, person.userId, "kick") },
    )
}

// Online members first, then alphabetically by display name.
private fun sortedMembers(members: List<User>): List<User> =
    members.sortedWith(compareByDescending<User> { it.isOnline }.thenBy { it.bestName.lowercase() })

/**
 * Only "owner" and "admin" map to a label; any other role, including null, gives null.
 */
private fun roleLabel(role: String?): String? = when (role) {
    "owner" -> "owner"
    "admin" -> "admin"
    else -> null
}

/**
 * The when has no else branch, so every GroupTab value must be covered here before the code
 * compiles.
 */
private fun tabLabel(tab: GroupTab): Int = when (tab) {
    GroupTab.Main -> R.string.group_tab_main
    GroupTab.Members -> R.string.group_tab_members
    GroupTab.Edit -> R.string.group_tab_edit
    GroupTab.Invite -> R.string.group_tab_invite
    GroupTab.Channels -> R.string.group_tab_channels
    GroupTab.Media -> R.string.group_tab_media
}

@Composable
fun GroupHeader(state: GroupUiState) {
    val colors = WelveTecThemeTokens.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The seed and name fall back to empty strings when chat is null, while avatarUrl stays
        // null.
        Avatar(
            seed = state.chat?.id.orEmpty(),
            name = state.chat?.name.orEmpty(),
            avatarUrl = state.chat?.avatarUrl,
            size = 104.dp,
        )
        Text(
            state.chat?.name.orEmpty(),
            color = colors.foreground,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The count is members.size, so it includes every member in state, online or not.
        Text(
            stringResource(R.string.group_invite_members, state.members.size),
            color = colors.mutedForeground,
            fontSize = 14.sp,
        )
    }
}
