/*
 * Picks and draws the screen for one root destination. Each case gets the shared state holders it
 * needs. Child screens never navigate directly: their callbacks write into these `MutableState`
 * values (clearing a chat id, setting a tab or favourites key), and that is the only way they
 * change what is open. Tab screens are drawn bare with the shared `bar`. Chat and favourites get
 * swipe-to-back, and the other overlays are wrapped in `WelveTecBackground`.
 */
package ru.welvetec.android.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import ru.welvetec.android.LauncherShortcut
import ru.welvetec.android.ui.call.CallActions
import ru.welvetec.android.ui.chats.ChatListScreen
import ru.welvetec.android.ui.group.InviteLink
import ru.welvetec.android.ui.group.InviteScreen
import ru.welvetec.android.ui.component.RootTab
import ru.welvetec.android.ui.component.SwipeToBack
import ru.welvetec.android.ui.music.MusicScreen
import ru.welvetec.android.ui.profile.ProfileScreen
import ru.welvetec.android.ui.settings.SettingsScreen
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.model.ChatSummary

/** Renders the screen for a single root destination inside the animated root content. */
internal class RootDestinationContent(
    private val screen: RootDestination,
    private val openChat: MutableState<String?>,
    private val openMessage: MutableState<String?>,
    private val favourites: MutableState<String?>,
    private val shortcutOpened: (() -> Unit)?,
    private val newGroup: MutableState<Boolean>,
    private val bar: @Composable () -> Unit,
    private val tab: MutableState<RootTab>,
    private val currentDestination: RootDestination,
    private val viewModel: RootViewModel,
    private val openProfile: MutableState<String?>,
    private val inviteToken: State<String?>,
    private val openGroup: MutableState<String?>,
    private val openGroupChannels: MutableState<Boolean>,
    private val openVoiceChannel: MutableState<String?>,
    private val callActions: CallActions,
    private val initialChat: MutableState<ChatSummary?>,
    private val animatedContentScope: AnimatedContentScope,
    private val currentShortcut: LauncherShortcut?,
    private val playerOpenRequest: MutableState<Long>
) {
    /**
     * Called once per destination inside the animated content, so `currentDestination` can differ
     * from `screen` while an outgoing screen is still animating.
     */
    @Composable
    operator fun invoke() {
        when (val screen = screen) {
                is RootDestination.Profile -> WelveTecBackground {
                    ProfileContent(currentDestination, screen, viewModel, openProfile, inviteToken, openGroup, openGroupChannels, openVoiceChannel, openMessage, newGroup, favourites, tab, openChat, callActions, initialChat)
                }
                is RootDestination.Invite -> WelveTecBackground {
                    InviteContent(screen, openMessage, openChat)
                }
                is RootDestination.Group -> WelveTecBackground {
                    GroupSettingsSwipeContent(screen, openGroup, openGroupChannels, openProfile, openChat, openMessage, openVoiceChannel).invoke()
                }
                RootDestination.NewGroup -> WelveTecBackground {
                    GroupCreateSwipeContent(newGroup, openMessage, openChat).invoke()
                }
                is RootDestination.Chat -> SwipeToBack(onBack = { openChat.value = null; openMessage.value = null }) {
                    RootScreenChatContent(screen, callActions, openChat, openMessage, openProfile, openVoiceChannel, openGroupChannels, openGroup, initialChat).invoke()
                }
                is RootDestination.Favourites -> SwipeToBack(onBack = { favourites.value = null }) {
                    RootScreenFavouritesContent(favourites, animatedContentScope, shortcutOpened, screen, currentShortcut).invoke()
                }
                is RootDestination.Tabs -> when (screen.tab) {
                    // Every callback is remembered and keyed on the state holders it writes, so
                    // recompositions keep the same instance. Opening a chat clears any pending
                    // message first, while opening a search hit sets the message id before the
                    // chat id. The shortcut callback is passed only when the current shortcut is
                    // `NewChat`, and is null otherwise.
                    RootTab.Chats -> ChatListScreen(remember(openMessage, openChat) { { id: String -> openMessage.value = null; openChat.value = id } }, remember(openMessage, openChat) { { chatId: String, messageId: String -> openMessage.value = messageId; openChat.value = chatId } }, remember(favourites) { { favourites.value = "Chat" } }, remember(newGroup) { { newGroup.value = true } }, bar, shortcutOpened = currentShortcut.takeIf { it == LauncherShortcut.NewChat }?.let { shortcutOpened }, onChatReady = remember { { chat: ChatSummary -> initialChat.value = chat } })
                    // Reading `playerOpenRequest.value` here makes a new request recompose the
                    // music screen. The shortcut callback is passed only for the `Music` shortcut.
                    RootTab.Music -> WelveTecBackground { MusicScreen(onOpenChats = remember(tab) { { tab.value = RootTab.Chats } }, bar = bar, playerOpenRequest = playerOpenRequest.value, shortcutOpened = currentShortcut.takeIf { it == LauncherShortcut.Music }?.let { shortcutOpened }) }
                    RootTab.Settings -> WelveTecBackground { SettingsScreen(bar, onOpenNotes = remember(favourites) { { favourites.value = "Notes" } }) }
                }
            }
    }
}

/**
 * A user's profile over whatever it was opened from. "Write" opens the direct chat on the Chats
 * tab and closes every screen above it; the summary is handed on so the chat shows its header at
 * once. Only the profile being shown, with no invite over it, handles back.
 */
@Composable
private fun ProfileContent(
    currentDestination: RootDestination,
    screen: RootDestination.Profile,
    viewModel: RootViewModel,
    openProfile: MutableState<String?>,
    inviteToken: State<String?>,
    openGroup: MutableState<String?>,
    openGroupChannels: MutableState<Boolean>,
    openVoiceChannel: MutableState<String?>,
    openMessage: MutableState<String?>,
    newGroup: MutableState<Boolean>,
    favourites: MutableState<String?>,
    tab: MutableState<RootTab>,
    openChat: MutableState<String?>,
    callActions: CallActions,
    initialChat: MutableState<ChatSummary?>,
) {
    // The screen is active only while this exact profile is the current destination and no invite
    // token is pending. A profile that is still animating out, or one covered by an invite,
    // therefore gets `false`. In `onWrite`, the summary is stored and the tab switched before
    // `openChat` is set, so both are in place when the chat id changes.
    ProfileScreen(
        userId = screen.id,
        onBack = { openProfile.value = null },
        onWrite = { chatId, summary ->
            initialChat.value = summary
            openProfile.value = null
            openGroup.value = null
            openGroupChannels.value = false
            openVoiceChannel.value = null
            newGroup.value = false
            favourites.value = null
            openMessage.value = null
            tab.value = RootTab.Chats
            openChat.value = chatId
        },
        onStartCall = callActions.start,
        active = currentDestination == screen && inviteToken.value == null,
    )
}

/**
 * An invite link: dismissing it or joining consumes the link; joining opens the group's chat
 * without a pending message.
 */
@Composable
private fun InviteContent(
    screen: RootDestination.Invite,
    openMessage: MutableState<String?>,
    openChat: MutableState<String?>,
) {
    // Dismissing only consumes the link and leaves the chat and message states untouched. Joining
    // consumes it and then opens the group's chat.
    InviteScreen(
        token = screen.token,
        onDismiss = { InviteLink.consume() },
        onJoined = { chatId ->
            InviteLink.consume()
            openMessage.value = null
            openChat.value = chatId
        },
    )
}
