/*
 * Renders the chat destination by reading the shared navigation states and turning them into
 * callbacks for ChatScreen. The callbacks never navigate directly: they only write the
 * MutableState holders, and the owner of those holders reacts when it recomposes. Opening a group,
 * its channel list or a voice channel always writes all three group-related states together, so no
 * selection is left over from before.
 */
package ru.welvetec.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.welvetec.android.ui.call.CallActions
import ru.welvetec.android.ui.chat.ChatScreen
import ru.welvetec.core.model.ChatSummary

// Content of the chat destination; the navigation state is shared with RootScreen.
internal class RootScreenChatContent(
    private val screen: RootDestination,
    private val callActions: CallActions,
    private val openChatDelegate: MutableState<String?>,
    private val openMessageDelegate: MutableState<String?>,
    private val openProfileDelegate: MutableState<String?>,
    private val openVoiceChannelDelegate: MutableState<String?>,
    private val openGroupChannelsDelegate: MutableState<Boolean>,
    private val openGroupDelegate: MutableState<String?>,
    private val initialChatDelegate: MutableState<ChatSummary?>,
) {
@Composable
operator fun invoke() {
        // The cast throws ClassCastException for any other destination, so this content may only
        // be invoked while a Chat destination is shown.
        val id = (screen as RootDestination.Chat).id
        // A non-null value names the message that ChatScreen highlights.
        val highlightedMessageId = openMessageDelegate.value
        // The preloaded summary is only used when it belongs to the opened chat.
        val summary = initialChatDelegate.value?.takeIf { it.id == id }
        val start = callActions.start
        // Keyed on the state holders themselves, so the lambda keeps its identity across
        // recompositions and ChatScreen does not get a new callback each time. Clearing the
        // message as well stops a chat opened later from showing a stale highlight.
        val closeChat = remember(openChatDelegate, openMessageDelegate) {
            {
                openChatDelegate.value = null
                openMessageDelegate.value = null
            }
        }
        val openProfile = remember(openProfileDelegate) {
            { profileId: String -> openProfileDelegate.value = profileId }
        }
        val openGroup = remember(openVoiceChannelDelegate, openGroupChannelsDelegate, openGroupDelegate) {
            { group: String ->
                openVoiceChannelDelegate.value = null
                // Clearing the voice channel and the channel-list flag means that, after voice
                // channel "a" in group "g1", calling openGroup("g2") leaves neither selection
                // behind.
                openGroupChannelsDelegate.value = false
                openGroupDelegate.value = group
            }
        }
        val openGroupChannels = remember(openVoiceChannelDelegate, openGroupChannelsDelegate, openGroupDelegate) {
            { group: String ->
                openVoiceChannelDelegate.value = null
                // Same writes as openGroup, except that the channel-list flag is set to true.
                openGroupChannelsDelegate.value = true
                openGroupDelegate.value = group
            }
        }
        val openVoiceChannel = remember(openVoiceChannelDelegate, openGroupChannelsDelegate, openGroupDelegate) {
            { group: String, channel: String ->
                openVoiceChannelDelegate.value = channel
                openGroupChannelsDelegate.value = true
                openGroupDelegate.value = group
            }
        }
        ChatScreen(
            id,
            closeChat,
            openProfile,
            openGroup,
            openGroupChannels,
            openVoiceChannel,
            start,
            initialMessageId = highlightedMessageId,
            initialSummary = summary,
        )
}
}
