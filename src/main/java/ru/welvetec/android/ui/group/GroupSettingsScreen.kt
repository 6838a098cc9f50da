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

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.ListSearchField
import ru.welvetec.android.ui.media.SharedChatBrowser
import ru.welvetec.android.ui.voice.VoicePanel
import ru.welvetec.android.ui.voice.VoiceParticipantRow
import ru.welvetec.android.ui.voice.VoiceUiState
import ru.welvetec.android.ui.voice.VoiceViewModel
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.modifier.solidCard
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.model.User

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
    val groupState = viewModel.state.collectAsStateWithLifecycle()
    val state by groupState
    val online by viewModel.online.collectAsStateWithLifecycle()
    // Uses the same scope and chat id as the group view model, with a "voice-" prefix, so the two
    // never share a key.
    val voiceViewModel: VoiceViewModel = hiltViewModel(key = "voice-${LocalAccountScope.current}-$chatId")
    val voiceStateHolder = voiceViewModel.state.collectAsStateWithLifecycle()
    val voiceState by voiceStateHolder
    // Null means no voice channel is selected. Being saveable and keyed on chatId, the selection
    // survives recreation but resets when the chat changes.
    val selectedVoiceIdState = rememberSaveable(chatId) { mutableStateOf<String?>(null) }
    var selectedVoiceChannelId by selectedVoiceIdState
    // Prefers the channel from the loaded list. It falls back to the voice session's channel only
    // when that has the same id and belongs to this chat.
    val selectedVoiceChannel = state.channels.firstOrNull { it.id == selectedVoiceChannelId }
        ?: voiceState.channel?.takeIf { it.id == selectedVoiceChannelId && voiceState.chatId == chatId }
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    val clipboard = LocalClipboardManager.current
    val recentPeople by viewModel.recentPeople.collectAsStateWithLifecycle()
    val inviteOpenState = remember { mutableStateOf(false) }
    var inviteOpen by inviteOpenState
    // Starts at 50 and resets to 50 whenever chatId changes.
    val membersVisibleState = remember(chatId) { mutableStateOf(50) }
    val memberFilterState = remember(chatId) { mutableStateOf("") }
    // Re-sorted only when the state.members reference changes, not on every recomposition.
    val orderedMembers = remember(state.members) { sortedMembers(state.members) }
    // Keyed on startChannels too, so a new value resets the tab to Channels or Main.
    val modeState = rememberSaveable(chatId, startChannels) {
        mutableStateOf(if (startChannels) GroupTab.Channels else GroupTab.Main)
    }
    var mode by modeState
    // Tab that the media browser returns to when it is closed or reports a message.
    val mediaReturnState = rememberSaveable(chatId) { mutableStateOf(GroupTab.Main) }
    var mediaReturn by mediaReturnState
    // Keyed on the chat id rather than the name. The fields start empty while the chat is null,
    // fill once its id arrives, and later updates to the same chat leave them alone.
    val titleState = remember(state.chat?.id) { mutableStateOf(state.chat?.name.orEmpty()) }
    val descriptionState = remember(state.chat?.id) { mutableStateOf(state.chat?.description.orEmpty()) }
    val channelTitleState = remember { mutableStateOf("") }
    val memberQueryState = remember { mutableStateOf("") }
    var memberQuery by memberQueryState
    val pendingConfirmState = remember { mutableStateOf<GroupConfirm?>(null) }
    var pendingConfirm by pendingConfirmState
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
        ActivityResultContracts.PickVisualMedia()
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
            groupItems(
                orderedMembers = orderedMembers,
                selectedVoice = selectedVoiceChannel,
                groupState = groupState,
                tabs = tabs,
                colors = colors,
                tabState = modeState,
                tabBeforeMediaState = mediaReturnState,
                memberFilterState = memberFilterState,
                visibleMembersState = membersVisibleState,
                onOpenProfile = { onOpenProfile(it.id) },
                confirmState = pendingConfirmState,
                viewModel = viewModel,
                memberQueryState = memberQueryState,
                invitePickerState = inviteOpenState,
                nameState = titleState,
                descriptionState = descriptionState,
                picker = avatarLauncher,
                clipboard = clipboard,
                channelNameState = channelTitleState,
                chatId = chatId,
                voice = voiceViewModel,
                selectedVoiceIdState = selectedVoiceIdState,
                voiceState = voiceStateHolder,
            )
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
                        TextButton({ viewModel.addMember(user.id) }) {
                            Text(user.bestName)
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
                viewModel.deleteGroup {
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
            // Both a role change and removal close the dialog at once and then run the action.
            { role -> confirmSetRole(viewModel, pending, pendingConfirmState, role) },
            { confirmKick(viewModel, pending, pendingConfirmState) },
            { pendingConfirm = null }
        )
    }
}

/*
 * Builds the group settings screen as lazy list items and turns confirmed dialog choices into
 * group actions. Every piece of screen state arrives as a MutableState or State owned by the
 * caller, so these functions only read and write it and never keep their own. The active tab
 * decides which items are emitted. A confirmation is staged in confirmState, and one of the
 * confirm helpers at the bottom then closes the dialog and forwards the action to GroupViewModel.
 * The tab that was open before Media is kept in tabBeforeMediaState so that showMessageFromMedia
 * can return to it.
 */
// Lays out the lazy list content of the group settings screen for the selected tab.
private fun LazyListScope.groupItems(
    orderedMembers: List<User>,
    selectedVoice: Channel?,
    groupState: State<GroupUiState>,
    tabs: List<GroupTab>,
    colors: WelveTecColors,
    tabState: MutableState<GroupTab>,
    tabBeforeMediaState: MutableState<GroupTab>,
    memberFilterState: MutableState<String>,
    visibleMembersState: MutableState<Int>,
    onOpenProfile: (User) -> Unit,
    confirmState: MutableState<GroupConfirm?>,
    viewModel: GroupViewModel,
    memberQueryState: MutableState<String>,
    invitePickerState: MutableState<Boolean>,
    nameState: MutableState<String>,
    descriptionState: MutableState<String>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    clipboard: ClipboardManager,
    channelNameState: MutableState<String>,
    chatId: String,
    voice: VoiceViewModel,
    selectedVoiceIdState: MutableState<String?>,
    voiceState: State<VoiceUiState>
) {
    // The fixed keys "identity" and "tabs" keep these two items stable while the tab-dependent
    // items below them change; every key must be unique across the whole list.
    item(key = "identity") {
        GroupHeader(groupState.value)
    }
    item(key = "tabs") {
        // Media is never recorded as the previous tab, so tabBeforeMediaState always holds a
        // non-Media tab that showMessageFromMedia can restore.
        GroupTabBar(
            tabs = tabs,
            selected = tabState.value,
            colors = colors,
            onSelect = {
                if (it != GroupTab.Media) tabBeforeMediaState.value = it
                tabState.value = it
            }
        )
    }
    when (tabState.value) {
        // Main and Members share one branch; Main adds a header and a short unfiltered preview,
        // while Members adds the filter bar and paging.
        GroupTab.Main, GroupTab.Members -> {
            if (tabState.value == GroupTab.Main) item { MainHeader(colors, groupState.value) }
            item { OverviewCard(groupState.value) }
            if (tabState.value == GroupTab.Members) item {
                // Changing the filter text resets paging to 10, so a new search always starts from
                // its first page; clearing it restores the initial 50.
                MemberFilterBar(
                    query = memberFilterState.value,
                    onQuery = {
                        memberFilterState.value = it
                        visibleMembersState.value = if (it.isBlank()) 50 else 10
                    }
                )
            }
            // Every member passes when the query is blank or the tab is Main. Otherwise the match
            // ignores case: "@ann" passes a user whose username contains "ann", because the
            // leading @ is removed only for the username check, and bestName is tested against the
            // raw query.
            val filteredMembers = orderedMembers.filter {
                memberFilterState.value.isBlank() || tabState.value == GroupTab.Main ||
                    it.bestName.contains(memberFilterState.value, true) ||
                    it.username.contains(memberFilterState.value.removePrefix("@"), true)
            }
            // Main always previews 8 members. Members shows visibleMembersState, which starts at
            // the page size the caller set and grows in steps of 10.
            val visibleCount = if (tabState.value == GroupTab.Main) 8 else visibleMembersState.value
            val shownMembers = filteredMembers.take(visibleCount)
            // Keys are built from member ids, so a repeated id in orderedMembers would produce a
            // duplicate key.
            // Managing a member stages a Member confirmation, which opens the member actions.
            items(shownMembers, key = { "member-${it.id}" }) { member ->
                MemberRow(member, groupState.value.canManage, roleLabel(member.role), { onOpenProfile(member) }) {
                    confirmState.value = GroupConfirm.Member(member)
                }
            }
            // Example: 25 filtered members on Members give 10, then 20, then 25 shown; once shown
            // equals filtered, the button disappears. On Main with 12 members, 8 are shown and the
            // button switches to the Members tab instead of paging.
            if (shownMembers.size < filteredMembers.size) {
                item {
                    OutlinedButton(
                        onClick = {
                            if (tabState.value == GroupTab.Main) tabState.value = GroupTab.Members
                            else visibleMembersState.value += 10
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(if (tabState.value == GroupTab.Main) "Все участники" else "Показать ещё", color = colors.foreground)
                    }
                }
            }
            // Permissions that are still null after loading has finished mean they were not
            // granted or not fetched, so a retry button is offered instead of the management
            // controls.
            if (groupState.value.permissions == null && !groupState.value.loading) item {
                StateCard("Настройки доступны владельцу или администратору.") {
                    TextButton(onClick = viewModel::refresh, modifier = Modifier.fillMaxWidth()) {
                        Text("Загрузить настройки", color = colors.foreground)
                    }
                }
            }
            if (groupState.value.canInvite) item {
                // The picker flag and query state are passed as MutableState so InviteMembers can
                // change them directly; searching and inviting both read the current query text.
                InviteMembers(
                    colors = colors,
                    query = memberQueryState.value,
                    expanded = invitePickerState.value,
                    input = memberQueryState, picker = invitePickerState,
                    onSearch = { viewModel.search(memberQueryState.value) },
                    onInvite = {
                        tabState.value = GroupTab.Invite
                        viewModel.createInvite()
                    }
                )
            }
            // Only the owner can stage a group deletion; confirmDeleteGroup carries it out after
            // the dialog.
            if (groupState.value.isOwner) item {
                OwnerActions(colors) {
                    confirmState.value = GroupConfirm.Delete
                }
            }
            // Leaving is offered to everyone and only stages a Leave confirmation, which
            // confirmLeave performs.
            item {
                OutlinedButton(
                    onClick = {
                        confirmState.value = GroupConfirm.Leave
                    }, modifier = Modifier.fillMaxWidth()
                ) { Text("Выйти из группы", color = colors.danger) }
            }
        }
        GroupTab.Edit -> {
            item { OutlinedTextField(nameState.value, { nameState.value = it }, label = { Text("Название") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
            item { OutlinedTextField(descriptionState.value, { descriptionState.value = it }, label = { Text("Описание") }, modifier = Modifier.fillMaxWidth(), minLines = 3) }
            // Saving is enabled only after permissions have loaded; the name and description are
            // sent exactly as typed.
            item { Button(onClick = { viewModel.save(nameState.value, descriptionState.value) }, enabled = groupState.value.permissions != null, modifier = Modifier.fillMaxWidth()) { Text("Сохранить изменения") } }
            // This only launches the image-only picker; the chosen Uri is delivered to the
            // launcher's result callback.
            item { OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.fillMaxWidth()) { Text("Изменить аватарку") } }
        }
        GroupTab.Invite -> {
            item { Text("Ссылка-приглашение", color = colors.foreground, fontWeight = FontWeight.Bold) }
            // item returns Unit, so let yields a non-null value and the elvis branch runs only
            // when there is no invite yet.
            groupState.value.invite?.let { invite ->
                item {
                    StateCard("Действует 30 дней.") {
                        Text(invite, color = colors.primary, fontFamily = FontFamily.Monospace)
                        TextButton(onClick = { clipboard.setText(AnnotatedString(invite)) }, modifier = Modifier.fillMaxWidth()) { Text("Скопировать ссылку") }
                    }
                }
            } ?: item {
                // Creating an invite is enabled only when canInvite is true.
                Button(onClick = viewModel::createInvite, enabled = groupState.value.canInvite, modifier = Modifier.fillMaxWidth()) { Text("Создать ссылку") }
            }
        }
        GroupTab.Channels -> {
            // The channel name field and create button appear only for users who can manage, and
            // creating also needs loaded permissions.
            if (groupState.value.canManage) {
                item { OutlinedTextField(channelNameState.value, { channelNameState.value = it }, label = { Text("Название канала") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
                item { Button(onClick = { viewModel.createChannel(channelNameState.value) }, enabled = groupState.value.permissions != null, modifier = Modifier.fillMaxWidth()) { Text("Создать канал") } }
            }
            if (groupState.value.channels.isEmpty()) item { Text("Каналов пока нет.", color = colors.foreground) }
            // The controls for the selected voice channel sit above the channel list under their
            // own key.
            selectedVoice?.let { voiceChannel ->
                item(key = "voice-controls") {
                    VoiceChannelControls(chatId, voiceChannel, voice, onOpenProfile, groupState.value, viewModel)
                }
            }
            items(groupState.value.channels, key = { "channel-${it.id}" }) { channel ->
                val activeVoice = voiceState.value.channel?.takeIf { voiceState.value.joined }?.id == channel.id
                // The selection is read during composition, so the button label and the toggle
                // logic both use the value from this pass.
                val selectedVoiceId = selectedVoiceIdState.value
                StateCard(channel.name) {
                    Text(if (activeVoice) "подключено" else "${channel.participants.size} в голосовом канале", color = Color.White, fontSize = 11.sp)
                    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        if (channel.type == "voice") {
                            // Tapping the same voice channel again clears the selection, which
                            // hides the controls above; tapping another one switches to it.
                            TextButton(onClick = {
                                selectedVoiceIdState.value = if (selectedVoiceId == channel.id) null else channel.id
                            }) { Text(if (selectedVoiceId == channel.id) "Скрыть" else "Выбрать") }
                        }
                        if (groupState.value.canManage) {
                            // Deleting only stages a Channel confirmation, which
                            // confirmDeleteChannel later performs by channel id.
                            TextButton(onClick = {
                                confirmState.value = GroupConfirm.Channel(channel = channel)
                            }) {
                                Text("Удалить", color = Color.Red)
                            }
                        }
                    }
                }
            }
        }
        // The Media tab emits no list items here.
        GroupTab.Media -> Unit
    }
    // The message card is added after every tab's content, Media included, until dismissMessage
    // is called. The view model's SAVED and FAILED codes are shown as their strings.
    if (groupState.value.message != null) item {
        val message = groupState.value.message
        StateCard(
            when (message) {
                GroupViewModel.SAVED -> stringResource(R.string.group_saved)
                GroupViewModel.FAILED -> stringResource(R.string.group_failed)
                else -> message.orEmpty()
            },
            if (message == GroupViewModel.SAVED) colors.foreground else colors.danger
        ) {
            TextButton(onClick = viewModel::dismissMessage, modifier = Modifier.fillMaxWidth()) { Text("Скрыть") }
        }
    }
}

// Leaves the media tab for the tab that was open before it and shows the chosen message.
private fun showMessageFromMedia(
    onShowMessage: (String) -> Unit,
    tabBeforeMediaState: MutableState<GroupTab>,
    tabState: MutableState<GroupTab>,
    id: String
) {
    // The tab is restored before the message is shown, so the caller sees the earlier tab and not
    // Media.
    tabState.value = tabBeforeMediaState.value
    onShowMessage(id)
}

private fun confirmLeave(
    viewModel: GroupViewModel,
    onLeft: () -> Unit,
    confirmState: MutableState<GroupConfirm?>
) {
    // The dialog is cleared before the request starts, so it closes even if leaving takes time;
    // onLeft is handed to the view model to run.
    confirmState.value = null
    viewModel.leave(onLeft)
}

private fun confirmDeleteGroup(
    viewModel: GroupViewModel,
    onLeft: () -> Unit,
    confirmState: MutableState<GroupConfirm?>
) {
    // This follows the same order as confirmLeave: close the dialog first, then delete, with
    // onLeft passed on.
    confirmState.value = null
    viewModel.deleteGroup(onLeft)
}

private fun confirmDeleteChannel(
    viewModel: GroupViewModel,
    pending: GroupConfirm,
    confirmState: MutableState<GroupConfirm?>
) {
    confirmState.value = null
    // pending must be a GroupConfirm.Channel; any other subtype throws ClassCastException after
    // the dialog has already been cleared.
    viewModel.deleteChannel((pending as GroupConfirm.Channel).channel.id)
}

private fun confirmSetRole(
    viewModel: GroupViewModel,
    pending: GroupConfirm,
    confirmState: MutableState<GroupConfirm?>,
    role: String
) {
    confirmState.value = null
    // pending must be a GroupConfirm.Member; role is passed to setRole unchanged, together with
    // the staged user's id.
    viewModel.setRole((pending as GroupConfirm.Member).user.id, role)
}

private fun confirmKick(
    viewModel: GroupViewModel,
    pending: GroupConfirm,
    confirmState: MutableState<GroupConfirm?>
) {
    confirmState.value = null
    // This uses the same Member cast as confirmSetRole; the staged user is removed by id.
    viewModel.kick((pending as GroupConfirm.Member).user.id)
}

/*
 * Builds parts of a group settings screen in Compose: a voice moderation dropdown whose items
 * close the menu and then pass mute, unmute, move or kick to GroupViewModel.moderateVoice, helpers
 * that order members and map roles and tabs to labels, and a centred header built from
 * GroupUiState. The header reads state.chat as nullable, so it still renders with empty text
 * before a chat is present.
 */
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

/*
 * Renders one entry in a group member list as a clickable row. Tapping the row calls onClick,
 * while a separate button calls onManage, and that button appears only when canManage is true. The
 * label at the end comes from trailing, with known role keys turned into localized strings.
 */
// Draws one member row: avatar, name, username, role label and an optional manage button.
@Composable
internal fun MemberRow(
    user: User,
    canManage: Boolean,
    trailing: String?,
    onClick: () -> Unit,
    onManage: () -> Unit,
) {
    val tokens = WelveTecThemeTokens.colors
    // clip comes before clickable so the press ripple stays inside the surface shape, and padding
    // comes after clickable so the padded area is also part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The presence dot shows for members who are online.
        Avatar(
            seed = user.id,
            name = user.bestName,
            avatarUrl = user.avatarUrl,
            size = 40.dp,
            isOnline = user.isOnline,
            showPresence = true,
            profileColor = user.profileColor
        )
        // weight(1f) gives this column the leftover width, so the role label and button keep their
        // size and a long name is cut with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                user.bestName,
                color = tokens.foreground,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A blank username skips this line, leaving only the name.
            if (user.username.isNotBlank()) {
                Text(
                    "@${user.username}",
                    color = tokens.mutedForeground,
                    fontSize = 12.sp
                )
            }
        }
        // "owner" and "admin" map to string resources, and any other non-null value is shown as
        // given, so "moderator" prints literally; null yields no label.
        val trailingText = when (trailing) {
            "owner" -> stringResource(R.string.group_role_owner)
            "admin" -> stringResource(R.string.group_role_admin)
            null -> null
            else -> trailing
        }
        trailingText?.let {
            Text(
                it,
                color = tokens.mutedForeground,
                fontSize = 12.sp
            )
        }
        // The button takes its own tap and sends it to onManage instead of the row's onClick.
        if (canManage) {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_more_vertical),
                contentDescription = stringResource(R.string.group_member_actions),
                onClick = onManage,
            )
        }
    }
}

/*
 * Renders one voice channel as a card whose header row joins the channel when tapped, with an
 * indented list of current participants below it. Join and delete are plain callbacks passed in by
 * the caller, and participant rows take their user details from the supplied members list.
 */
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
                    contentDescription = stringResource(R.string.group_channel_delete),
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
                        person = participant,
                        member = members.firstOrNull { it.id == participant.userId },
                    )
                }
            }
        }
    }
}

/*
 * Holds two private, stateless dialogs for group settings: a generic confirmation prompt and a
 * per-member action menu. The caller decides when each is shown and handles every callback.
 * Neither dialog hides itself after an action, so the caller must also change its own state to
 * close it.
 */
/**
 * The confirm label always uses the danger color, whatever the action. Tapping it calls only
 * onConfirm, so the caller must also hide the dialog.
 */
@Composable
private fun ConfirmDialog(
    text: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmLabel, color = colors.danger, fontSize = 14.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel and a tap outside the dialog both go to onDismiss.
                Text(stringResource(R.string.common_cancel), color = colors.mutedForeground, fontSize = 14.sp)
            }
        },
        text = {
            Text(text, color = colors.foreground, fontSize = 14.sp)
        },
        containerColor = colors.card,
    )
}

@Composable
private fun MemberActionsDialog(
    user: User,
    onRole: (String) -> Unit,
    onKick: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // Any role string other than exactly "admin" counts as non-admin. For example, "admin" shows
    // the make-member option and sends onRole("member"). A value such as "member" or "owner" shows
    // make-admin and sends onRole("admin").
    val isAdmin = user.role == "admin"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // The only button is Close, which just dismisses. The real actions are the
                // clickable rows in the text slot.
                Text(stringResource(R.string.common_close), color = colors.primary, fontSize = 14.sp)
            }
        },
        title = {
            Text(user.bestName, color = colors.foreground, fontSize = 16.sp)
        },
        text = {
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp)) {
                // Toggles the member between the "admin" and "member" roles
                Text(
                    text = stringResource(if (isAdmin) R.string.group_make_member else R.string.group_make_admin),
                    color = colors.foreground,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onRole(if (isAdmin) "member" else "admin") }
                        .padding(vertical = 10.dp),
                )
                // Kick calls onKick at once, with no confirmation inside this dialog.
                Text(
                    text = stringResource(R.string.group_kick),
                    color = colors.danger,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onKick)
                        .padding(vertical = 10.dp),
                )
            }
        },
        containerColor = colors.card,
    )
}

// The tab strip under the header. Tabs scroll sideways when they do not fit; the selected one is
// filled with the brand container colour.
@Composable
private fun GroupTabBar(
    tabs: List<GroupTab>,
    selected: GroupTab,
    colors: WelveTecColors,
    onSelect: (GroupTab) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        tabs.forEach { tab ->
            val active = tab == selected
            Box(
                modifier = Modifier
                    .clip(WelveTecShapes.surface)
                    .background(if (active) colors.brandContainer else colors.muted)
                    .selectable(selected = active, role = Role.Tab, onClick = { onSelect(tab) })
                    .padding(horizontal = 14.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(tabLabel(tab)),
                    color = if (active) colors.brandContent else colors.foreground,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

// The Main tab's description card; an empty description shows the placeholder in muted text.
@Composable
private fun MainHeader(colors: WelveTecColors, state: GroupUiState) {
    val description = state.chat?.description?.takeIf { it.isNotBlank() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.group_description), color = colors.mutedForeground, fontSize = 12.sp)
        Text(
            description ?: stringResource(R.string.group_description_empty),
            color = if (description != null) colors.foreground else colors.mutedForeground,
            fontSize = 15.sp,
        )
    }
}

// The group's type and its member count, with how many of them are online.
@Composable
private fun OverviewCard(state: GroupUiState) {
    val colors = WelveTecThemeTokens.colors
    val online = state.members.count { it.isOnline }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface),
    ) {
        OverviewRow(
            stringResource(R.string.group_type),
            stringResource(if (state.hasChannels) R.string.group_type_channels else R.string.group_type_simple),
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hairline))
        OverviewRow(
            stringResource(R.string.group_tab_members),
            stringResource(R.string.group_invite_members, state.members.size) +
                if (online > 0) " · $online ${stringResource(R.string.profile_online)}" else "",
        )
    }
}

@Composable
private fun OverviewRow(label: String, value: String) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = colors.mutedForeground, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(value, color = colors.foreground, fontSize = 14.sp)
    }
}

/**
 * A card with a line of text on top and the caller's content below it, used for notices, the
 * invite link and each channel.
 */
@Composable
private fun StateCard(
    text: String,
    color: Color = WelveTecThemeTokens.colors.foreground,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .solidCard(WelveTecShapes.surface)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text, color = color, fontSize = 14.sp)
        content()
    }
}

// Filters the Members tab by name or @username.
@Composable
private fun MemberFilterBar(query: String, onQuery: (String) -> Unit) {
    ListSearchField(
        value = query,
        onValueChange = onQuery,
        placeholder = stringResource(R.string.group_search_people),
        modifier = Modifier.fillMaxWidth(),
        showClearAction = true,
    )
}

/**
 * Adding people for members who may invite. Typing searches at once (from two characters), the
 * first button opens the picker with the results or, before that, recent people, and the second
 * creates an invite link.
 */
@Composable
private fun InviteMembers(
    colors: WelveTecColors,
    query: String,
    expanded: Boolean,
    input: MutableState<String>,
    picker: MutableState<Boolean>,
    onSearch: () -> Unit,
    onInvite: () -> Unit,
) {
    StateCard(stringResource(R.string.group_invite_people)) {
        GlassField(
            query,
            {
                input.value = it
                onSearch()
            },
            stringResource(R.string.group_search_people),
            Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = { picker.value = true }, enabled = !expanded, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.group_add_people), color = colors.foreground)
            }
            TextButton(onClick = onInvite, modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.group_invite_link), color = colors.foreground)
            }
        }
    }
}

// The owner's destructive action; it only stages the confirmation.
@Composable
private fun OwnerActions(colors: WelveTecColors, onDelete: () -> Unit) {
    OutlinedButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.group_delete), color = colors.danger)
    }
}

/**
 * The voice panel of the selected channel: join, leave, devices and the live participant list.
 * The owner, and members the server lets moderate voice, get the moderation items in each other
 * participant's menu, the same rule GroupViewModel.moderateVoice applies.
 */
@Composable
private fun VoiceChannelControls(
    chatId: String,
    channel: Channel,
    voice: VoiceViewModel,
    onOpenProfile: (User) -> Unit,
    state: GroupUiState,
    viewModel: GroupViewModel,
) {
    val canModerate = state.isOwner || state.permissions?.get("moderateVoice") == true
    val moderation: (@Composable (ChannelParticipant, () -> Unit) -> Unit)? = if (canModerate) {
        { person, dismiss ->
            if (person.userId != state.selfId) VoiceModerationItems(person, channel, state.channels, viewModel, dismiss)
        }
    } else null
    VoicePanel(
        chatId = chatId,
        channel = channel,
        members = state.members,
        viewModel = voice,
        selfId = state.selfId.takeIf { it.isNotEmpty() },
        // A participant who is not in the loaded member list still opens their profile by id.
        onOpenProfile = { id -> onOpenProfile(state.members.firstOrNull { it.id == id } ?: User(id)) },
        moderation = moderation,
    )
}
