/*
 * Puts a swipe-back gesture around the group settings content and passes every state holder from
 * the caller through unchanged.
 */
package ru.welvetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.welvetec.android.ui.component.SwipeToBack

internal class GroupSettingsSwipeContent(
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
        // A swipe only clears openGroup, while the inner back handler also sets openGroupChannels
        // to false, so after a swipe that flag stays as it was.
        SwipeToBack(onBack = { openGroup.value = null }) {
            GroupSettingsContent(
                screen = screen,
                openGroup = openGroup,
                openGroupChannels = openGroupChannels,
                openProfile = openProfile,
                openChat = openChat,
                openMessage = openMessage,
                openVoiceChannel = openVoiceChannel,
            ).invoke()
        }
    }
}
