/*
 * Builds the group settings screen as lazy list items and turns confirmed dialog choices into
 * group actions. Every piece of screen state arrives as a MutableState or State owned by the
 * caller, so these functions only read and write it and never keep their own. The active tab
 * decides which items are emitted. A confirmation is staged in confirmState, and one of the
 * confirm helpers at the bottom then closes the dialog and forwards the action to GroupViewModel.
 * The tab that was open before Media is kept in tabBeforeMediaState so that showMessageFromMedia
 * can return to it.
 */
package ru.welvetec.android.ui.group

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.welvetec.android.ui.voice.VoiceUiState
import ru.welvetec.android.ui.voice.VoiceViewModel
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelType
import ru.welvetec.core.model.User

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
        GroupIdentityHeader(groupState.value)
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
                // its first page.
                MemberFilterBar(
                    query = memberFilterState.value,
                    onQuery = {
                        memberFilterState.value = it
                        visibleMembersState.value = 10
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
            items(shownMembers, key = { "member-${it.id}" }) { member ->
                MemberRow(member, onOpenProfile, groupState.value) { title, route ->
                    confirmState.value = GroupConfirm.Member(member, title, route)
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
                        Text(if (tabState.value == GroupTab.Main) "Все участники" else "Показать ещё", color = colors.textPrimary)
                    }
                }
            }
            // Permissions that are still null after loading has finished mean they were not
            // granted or not fetched, so a retry button is offered instead of the management
            // controls.
            if (groupState.value.permissions == null && !groupState.value.loading) item {
                StateCard("Настройки доступны владельцу или администратору.") {
                    TextButton(onClick = viewModel::loadPermissions, modifier = Modifier.fillMaxWidth()) {
                        Text("Загрузить настройки", color = colors.textPrimary)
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
                    onFinder = { viewModel.searchInvite(memberQueryState.value) },
                    onInvite = { viewModel.invite(memberQueryState.value) }
                )
            }
            // Only the owner can stage a group deletion; confirmDeleteGroup carries it out after
            // the dialog.
            if (groupState.value.isOwner) item {
                OwnerActions(colors) {
                    confirmState.value = GroupConfirm.Delete(
                        title = "Удалить группу?",
                        text = "Удаление группы необратимо.",
                        action = "Удалить группу"
                    )
                }
            }
            // Leaving is offered to everyone and only stages a Leave confirmation, which
            // confirmLeave performs.
            item {
                OutlinedButton(
                    onClick = {
                        confirmState.value = GroupConfirm.Leave(
                            title = "Выйти из группы?",
                            text = "Вы перестанете получать сообщения.",
                            action = "Выйти из группы"
                        )
                    }, modifier = Modifier.fillMaxWidth()
                ) { Text("Выйти из группы", color = colors.lightRed) }
            }
        }
        GroupTab.Edit -> {
            item { OutlinedTextField(nameState.value, { nameState.value = it }, label = { Text("Название") }, modifier = Modifier.fillMaxWidth(), singleLine = true) }
            item { OutlinedTextField(descriptionState.value, { descriptionState.value = it }, label = { Text("Описание") }, modifier = Modifier.fillMaxWidth(), minLines = 3) }
            // Saving is enabled only after permissions have loaded; the name and description are
            // sent exactly as typed.
            item { Button(onClick = { viewModel.saveInfo(nameState.value, descriptionState.value, {}, {}) }, enabled = groupState.value.permissions != null, modifier = Modifier.fillMaxWidth()) { Text("Сохранить изменения") } }
            // This only launches the image-only picker; the chosen Uri is delivered to the
            // launcher's result callback.
            item { OutlinedButton(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, modifier = Modifier.fillMaxWidth()) { Text("Изменить аватарку") } }
        }
        GroupTab.Invite -> {
            item { Text("Ссылка-приглашение", color = colors.textPrimary, fontWeight = FontWeight.Bold) }
            // item returns Unit, so let yields a non-null value and the elvis branch runs only
            // when there is no invite yet.
            groupState.value.invite?.let { invite ->
                item {
                    StateCard("Действует 30 дней.") {
                        Text(invite, color = colors.cyanAccent, fontFamily = FontFamily.Monospace)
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
            if (groupState.value.channels.isEmpty()) item { Text("Каналов пока нет.", color = colors.textPrimary) }
            // The controls for the selected voice channel sit above the channel list under their
            // own key.
            selectedVoice?.let { voiceChannel ->
                item(key = "voice-controls") {
                    VoiceChannelControls(chatId, voiceChannel, voice, onOpenProfile, groupState.value, viewModel)
                }
            }
            items(groupState.value.channels, key = { "channel-${it.id}" }) { channel ->
                val activeVoice = voiceState.value.activeChannel?.id == channel.id
                // The selection is read during composition, so the button label and the toggle
                // logic both use the value from this pass.
                val selectedVoiceId = selectedVoiceIdState.value
                StateCard(channel.name) {
                    Text(if (activeVoice) "подключено" else "${channel.participants.size} в голосовом канале", color = Color.White, fontSize = 11.sp)
                    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        if (channel.type == ChannelType.Voice) {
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
                                confirmState.value = GroupConfirm.Channel(
                                    channel = channel,
                                    title = "Удалить канал?",
                                    text = "Канал исчезнет из списка навсегда."
                                )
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
    // The message card is added after every tab's content, Media included, until clearMessage is
    // called.
    if (groupState.value.message != null) item {
        StateCard(groupState.value.message.orEmpty(), colors.lightRed) {
            TextButton(onClick = viewModel::clearMessage, modifier = Modifier.fillMaxWidth()) { Text("Скрыть") }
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
