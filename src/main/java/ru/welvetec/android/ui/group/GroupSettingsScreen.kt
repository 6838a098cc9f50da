/*
 * Renders the settings screen for one group chat. It takes a group view model and a voice view
 * model, each keyed by account scope and chat id, collects their state flows, and keeps local UI
 * state: the active tab, the selected voice channel and the pending confirmation. A chain of
 * LaunchedEffect blocks keeps that local state in step with loaded data. They load the chat, drop
 * invite UI when invite rights go away, pick a requested or already joined voice channel, and
 * leave or refresh the voice session when the channel list changes. The layout draws a padded list
 * under a floating back button. On top of it go the media browser, the invite dialog and at most
 * one confirmation dialog, chosen by pendingConfirm.
 */
package ru.welvetec.android.ui.group

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.media.SharedChatBrowser
import ru.welvetec.android.ui.voice.VoiceViewModel
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

// Group settings screen: wires the group and voice view models, the tab state,
// the effects that keep them in sync, and the invite and confirmation dialogs.
@Composable
fun GroupSettingsScreen(
    chatId: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onLeft: () -> Unit,
    startChannels: Boolean = false,
    modifier: Modifier = Modifier,
    requestedChannelId: String? = null,
    onShowMessage: (String) -> Unit = {}
) {
    // The key mixes account scope and chat id, so each account and chat pair gets its own
    // instance. For example, scope A and chat 42 give "group-settings-A-42".
    val viewModel: GroupViewModel = hiltViewModel(key = "group-settings-${LocalAccountScope.current}-$chatId")
    val state by viewModel.state.collectAsStateWithLifecycle()
    val online by viewModel.online.collectAsStateWithLifecycle()
    // Uses the same scope and chat id as the group view model, with a "voice-" prefix, so the two
    // never share a key.
    val voiceViewModel: VoiceViewModel = hiltViewModel(key = "voice-${LocalAccountScope.current}-$chatId")
    val voiceState by voiceViewModel.state.collectAsStateWithLifecycle()
    // Null means no voice channel is selected. Being saveable and keyed on chatId, the selection
    // survives recreation but resets when the chat changes.
    var selectedVoiceChannelId by rememberSaveable(chatId) { mutableStateOf<String?>(null) }
    // Prefers the channel from the loaded list. It falls back to the voice session's channel only
    // when that has the same id and belongs to this chat.
    val selectedVoiceChannel = state.channels.firstOrNull { it.id == selectedVoiceChannelId }
        ?: voiceState.channel?.takeIf { it.id == selectedVoiceChannelId && voiceState.chatId == chatId }
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    val clipboard = LocalClipboardManager.current
    val recentPeople by viewModel.recentPeople.collectAsStateWithLifecycle()
    var inviteOpen by remember { mutableStateOf(false) }
    // Starts at 50 and resets to 50 whenever chatId changes.
    var membersVisible by remember(chatId) { mutableStateOf(50) }
    var memberFilter by remember(chatId) { mutableStateOf("") }
    // Re-sorted only when the state.members reference changes, not on every recomposition.
    val orderedMembers = remember(state.members) { sortedMembers(state.members) }
    // Keyed on startChannels too, so a new value resets the tab to Channels or Main.
    var mode by rememberSaveable(chatId, startChannels) {
        mutableStateOf(if (startChannels) GroupTab.Channels else GroupTab.Main)
    }
    // Tab that the media browser returns to when it is closed or reports a message.
    var mediaReturn by rememberSaveable(chatId) { mutableStateOf(GroupTab.Main) }
    // Keyed on the chat id rather than the name. The fields start empty while the chat is null,
    // fill once its id arrives, and later updates to the same chat leave them alone.
    var title by remember(state.chat?.id) { mutableStateOf(state.chat?.name.orEmpty()) }
    var description by remember(state.chat?.id) { mutableStateOf(state.chat?.description.orEmpty()) }
    var channelTitle by remember { mutableStateOf("") }
    var memberQuery by remember { mutableStateOf("") }
    var pendingConfirm by remember { mutableStateOf<GroupConfirm?>(null) }
    // Runs once per chatId and restarts if the screen gets another id.
    LaunchedEffect(chatId) { viewModel.load(chatId) }
    // Reruns whenever canInvite flips. Losing the permission closes the dialog and moves off the
    // Invite tab.
    LaunchedEffect(state.canInvite) {
        if (!state.canInvite) {
            inviteOpen = false
            if (mode == GroupTab.Invite) mode = GroupTab.Main
        }
    }
    // Keyed on channelsLoaded so the lookup reruns once the list arrives. An unknown or
    // non-joinable id leaves the current selection as it is.
    LaunchedEffect(requestedChannelId, state.channelsLoaded) {
        if (!requestedChannelId.isNullOrBlank()) {
            state.channels
                .firstOrNull { it.id == requestedChannelId && it.canJoin }
                ?.let { selectedVoiceChannelId = it.id }
        }
    }
    // Bails out until channels are loaded, so the empty pre-load list cannot clear the selection.
    LaunchedEffect(state.channels, state.channelsLoaded, selectedVoiceChannelId) {
        if (!state.channelsLoaded) return@LaunchedEffect
        val selectedId = selectedVoiceChannelId ?: return@LaunchedEffect
        val match = state.channels.firstOrNull { it.id == selectedId }
        // The selected channel vanished from the list. Leave voice only if the active session is
        // that channel in this chat, then clear the selection.
        if (match == null) {
            if (voiceState.channel?.id == selectedId && voiceState.chatId == chatId) {
                voiceViewModel.leave()
            }
            selectedVoiceChannelId = null
        } else {
            // The channel still exists, so the voice view model receives the freshly loaded
            // object.
            voiceViewModel.updateChannel(match)
        }
    }
    // On the Channels tab with nothing selected, an active session in this chat supplies the
    // selection. A user's existing choice is never replaced.
    LaunchedEffect(voiceState.channel?.id, mode) {
        if (
            voiceState.chatId == chatId &&
            mode == GroupTab.Channels &&
            selectedVoiceChannelId == null
        ) {
            selectedVoiceChannelId = voiceState.channel?.id
        }
    }
    // Channels reload every time the tab switches to Channels.
    LaunchedEffect(mode) { if (mode == GroupTab.Channels) viewModel.loadChannels() }
    // Also keyed on online, so media reloads when connectivity changes while the Media tab is
    // open.
    LaunchedEffect(mode, online) { if (mode == GroupTab.Media) viewModel.loadMedia() }
    // A null uri means the picker returned nothing, and no upload starts.
    val avatarLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri -> if (uri != null) viewModel.uploadAvatar(uri) }
    // Tab order is fixed. Edit needs canManage, Invite needs canInvite, and Channels needs
    // hasChannels.
    val tabs = buildList {
        add(GroupTab.Main)
        if (state.canManage) add(GroupTab.Edit)
        add(GroupTab.Members)
        if (state.canInvite) add(GroupTab.Invite)
        if (state.hasChannels) add(GroupTab.Channels)
        add(GroupTab.Media)
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The 64.dp top inset leaves room for the 48.dp back button that floats above the list.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = spacing.md,
                top = islandTopPadding(64.dp),
                end = spacing.md,
                bottom = 40.dp
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.sm)
        ) {
            items(orderedMembers) { }
        }
        // Declared after the list, so the Box draws it on top.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = spacing.md, top = islandTopPadding())
                .size(48.dp)
                .liquidGlass(CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            GlassIconButton(
                ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                stringResource(R.string.back),
                onBack,
            )
        }
        // The spinner appears only while loading with no chat yet. Later reloads keep the content
        // visible.
        if (state.loading && state.chat == null) Box(
            Modifier.fillMaxSize(),
            Alignment.Center
        ) {
            CircularProgressIndicator(color = colors.mutedForeground)
        }
    }
    // Drawn after the Box, so it covers the whole screen. Being offline is shown the same way as a
    // failed load.
    if (mode == GroupTab.Media) SharedChatBrowser(
        state.chat?.name.orEmpty(),
        state.media,
        state.mediaLoading,
        state.mediaFailed || !online,
        { viewModel.loadMedia() },
        { mode = mediaReturn },
        { message ->
            mode = mediaReturn
            onShowMessage(message)
        },
        online
    )
    // Also checks canInvite, so the dialog disappears in the same frame the permission drops,
    // before the effect resets inviteOpen.
    if (inviteOpen && state.canInvite) AlertDialog(
        { inviteOpen = false },
        {
            TextButton({ inviteOpen = false }) {
                Text(stringResource(R.string.cancel), color = colors.mutedForeground)
            }
        },
        title = { Text(stringResource(R.string.group_invite_people), color = colors.foreground) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassField(
                    memberQuery,
                    {
                        memberQuery = it
                        // Every keystroke is forwarded to search. The list below only shows
                        // results once the trimmed query has at least two characters, e.g. "a "
                        // shows recent people.
                        viewModel.search(it)
                    },
                    stringResource(R.string.group_search_people),
                    Modifier.fillMaxWidth()
                )
                if (state.searching) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = colors.mutedForeground)
                }
                LazyColumn(
                    Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                ) {
                    // Search results once the query has two characters, recent people before that.
                    val people = if (memberQuery.trim().length >= 2) state.search else recentPeople
                    // Rows are keyed by user id so they keep identity as results change. Tapping
                    // invites just that user and leaves the dialog open.
                    items(people, key = { it.id }) { user ->
                        TextButton({ viewModel.inviteMembers(listOf(user.id)) }) {
                            Text(user.name)
                        }
                    }
                }
                // Closes the dialog, switches to the Invite tab and asks the view model for an
                // invite link.
                TextButton({
                    inviteOpen = false
                    mode = GroupTab.Invite
                    viewModel.createInvite()
                }) {
                    Text(stringResource(R.string.group_invite_link), color = colors.foreground)
                }
            }
        },
        containerColor = colors.card
    )
    // Binding to pending lets the Channel and Member branches smart-cast to read their payloads.
    // Only one dialog shows at a time.
    when (val pending = pendingConfirm) {
        null -> {}
        GroupConfirm.Leave -> ConfirmDialog(
            stringResource(R.string.group_leave_confirm),
            stringResource(R.string.group_leave),
            {
                // Dismissal and navigation run inside the callback passed to leave, so the dialog
                // stays until the view model invokes it.
                viewModel.leave {
                    pendingConfirm = null
                    onLeft()
                }
            },
            { pendingConfirm = null }
        )
        GroupConfirm.Delete -> ConfirmDialog(
            stringResource(R.string.group_delete_confirm),
            stringResource(R.string.group_delete),
            {
                // Same pattern as leave: onLeft runs only from the delete callback.
                viewModel.delete {
                    pendingConfirm = null
                    onLeft()
                }
            },
            { pendingConfirm = null }
        )
        is GroupConfirm.Channel -> ConfirmDialog(
            stringResource(R.string.group_channel_delete_confirm, pending.channel.name),
            stringResource(R.string.group_channel_delete),
            {
                // Unlike leave and delete, the dialog closes right away without waiting for the
                // deletion.
                viewModel.deleteChannel(pending.channel.id)
                pendingConfirm = null
            },
            { pendingConfirm = null }
        )
        is GroupConfirm.Member -> MemberActionsDialog(
            pending.user,
            { action -> viewModel.runGroupAction(action, pending.user) { pendingConfirm = null } },
            {
                // Removal closes the dialog immediately. Other member actions close it only from
                // runGroupAction's callback.
                viewModel.removeMember(pending.user.id)
                pendingConfirm = null
            },
            { pendingConfirm = null }
        )
    }
}
