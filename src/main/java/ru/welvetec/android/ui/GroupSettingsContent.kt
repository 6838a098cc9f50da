/*
 * Shows settings for the group whose id comes from the current root destination, and maps each
 * screen event onto the caller's navigation state. The channel flag and requested voice channel
 * are read at composition to choose where the screen starts.
 */
package ru.welvetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welvetec.android.ui.group.GroupSettingsScreen

internal class GroupSettingsContent(
    private val screen: RootDestination,
    private val openGroup: MutableState<String?>,
    private val openGroupChannels: MutableState<Boolean>,
    private val openProfile: MutableState<String?>,
    private val openChat: MutableState<String?>,
    private val openMessage: MutableState<String?>,
    private val openVoiceChannel: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        GroupSettingsScreen(
            chatId = (screen as RootDestination.Group).id,
            onBack = {
                openGroup.value = null
                openGroupChannels.value = false
            },
            onOpenProfile = { openProfile.value = it },
            onLeft = {
                openGroup.value = null
                openChat.value = null
                openMessage.value = null
            },
            startChannels = openGroupChannels.value,
            requestedChannelId = openVoiceChannel.value,
            onShowMessage = { messageId ->
                openGroup.value = null
                openGroupChannels.value = false
                openVoiceChannel.value = null
                openChat.value = (screen as RootDestination.Group).id
                openMessage.value = messageId
            },
        )
    }
}
