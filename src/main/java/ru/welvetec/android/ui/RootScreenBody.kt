/*
 * Chooses one root destination from caller-owned navigation states and animates between
 * destinations by their depth. Each destination is drawn through RootDestinationContent inside its
 * own saveable state slot. The same MutableStates that decide the destination are passed down, so
 * screens navigate by writing them, and the next recomposition picks the new destination. A
 * launcher shortcut reaches only the screen that is the current target, together with a callback
 * that reports it consumed.
 */
package ru.welvetec.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import ru.welvetec.android.LauncherShortcut
import ru.welvetec.android.ui.call.CallActions
import ru.welvetec.android.ui.component.GlassTabBar
import ru.welvetec.android.ui.component.RootTab
import ru.welvetec.android.update.updateAvailable
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.model.ChatSummary

@Composable
internal fun RootScreenBody(
    accountScope: String,
    accountId: String,
    motion: Boolean,
    tab: MutableState<RootTab>,
    openChat: MutableState<String?>,
    openProfile: MutableState<String?>,
    favourites: MutableState<String?>,
    openGroup: MutableState<String?>,
    inviteToken: State<String?>,
    navigationAccount: MutableState<String?>,
    newGroup: MutableState<Boolean>,
    launcherShortcut: LauncherShortcut?,
    phase: RootPhase,
    onLauncherShortcutConsumed: (LauncherShortcut) -> Unit,
    openMessage: MutableState<String?>,
    viewModel: RootViewModel,
    openGroupChannels: MutableState<Boolean>,
    openVoiceChannel: MutableState<String?>,
    callActions: CallActions,
    initialChat: MutableState<ChatSummary?>,
    playerOpenRequest: MutableState<Long>,
) {
    // When accountScope changes, everything inside is discarded and built again, including the
    // saved screen states and the remembered transition. State from one account therefore does not
    // carry over to another.
    key(accountScope) {
        // Keeps rememberSaveable state per destination key. A screen that leaves composition gets
        // its state back when the same key is provided again.
        val savedScreens = rememberSaveableStateHolder()
        // The tab bar is built once per composition and handed down to be placed by the screens.
        // Selecting a tab writes tab.value, which becomes the destination only when no
        // higher-priority state below is set.
        val bar = @Composable {
            GlassTabBar(
                selected = tab.value,
                onSelect = { tab.value = it },
                updateAvailable = updateAvailable(),
            )
        }
        // The order is the priority. For example, with both openProfile and openChat set, Profile
        // is shown, and the chat appears only after openProfile is cleared. An account mismatch
        // outranks everything, including a pending invite.
        val destination = when {
            // Navigation requested for a different account falls back to the chat list.
            navigationAccount.value?.let { it != accountId } == true -> RootDestination.Tabs(RootTab.Chats)
            inviteToken.value != null -> RootDestination.Invite(inviteToken.value!!)
            openProfile.value != null -> RootDestination.Profile(openProfile.value!!)
            openGroup.value != null -> RootDestination.Group(openGroup.value!!)
            newGroup.value -> RootDestination.NewGroup
            openChat.value != null -> RootDestination.Chat(openChat.value!!)
            favourites.value != null -> RootDestination.Favourites(favourites.value!!)
            else -> RootDestination.Tabs(tab.value)
        }
        // Destinations of the same depth fade; moving deeper or shallower slides
        // the screens horizontally.
        val contentTransform = remember(motion) {
            { transitionScope: AnimatedContentTransitionScope<RootDestination> ->
                val direction = transitionScope.targetState.depth - transitionScope.initialState.depth
                // Depth is compared as target minus initial, so a positive value means moving
                // deeper. The zIndex set after the choice draws the deeper destination on top in
                // every branch, including when motion is off.
                when {
                    // With motion disabled the switch is instant, and the remember key makes a
                    // change of this flag rebuild the transform.
                    !motion -> ContentTransform(EnterTransition.None, ExitTransition.None)
                    direction == 0 -> ContentTransform(
                        targetContentEnter = fadeIn(WelveTecMotion.standardFade()),
                        initialContentExit = fadeOut(WelveTecMotion.standardFade()),
                    )
                    // Opening a chat from the chat list slides the chat straight in
                    // and keeps the list until the transition has finished.
                    transitionScope.initialState == RootDestination.Tabs(RootTab.Chats) &&
                        transitionScope.targetState is RootDestination.Chat -> ContentTransform(
                        slideInHorizontally(WelveTecMotion.quickOffset()) { full -> full },
                        with(transitionScope) { ExitTransition.KeepUntilTransitionsFinished },
                    )
                    // Closing a chat slides it out while the chat list appears without a transition.
                    transitionScope.initialState is RootDestination.Chat &&
                        transitionScope.targetState == RootDestination.Tabs(RootTab.Chats) -> ContentTransform(
                        EnterTransition.None,
                        slideOutHorizontally(WelveTecMotion.quickOffset()) { full -> full },
                    )
                    // Deeper: the new screen enters from a full width to the right while the old
                    // one drifts left by a sixth. On a 1080 px wide screen the old one ends at
                    // -180.
                    direction > 0 -> ContentTransform(
                        slideInHorizontally(WelveTecMotion.standardOffset()) { full -> full }
                            .plus(fadeIn(WelveTecMotion.standardFade())),
                        slideOutHorizontally(WelveTecMotion.standardOffset()) { full -> -full / 6 }
                            .plus(fadeOut(WelveTecMotion.standardFade())),
                    )
                    else -> ContentTransform(
                        slideInHorizontally(WelveTecMotion.standardOffset()) { full -> -full / 6 }
                            .plus(fadeIn(WelveTecMotion.standardFade())),
                        slideOutHorizontally(WelveTecMotion.standardOffset()) { full -> full }
                            .plus(fadeOut(WelveTecMotion.standardFade())),
                    )
                }.also { contentTransform -> contentTransform.targetContentZIndex = transitionScope.targetState.depth.toFloat() }
            }
        }
        // During a transition both the outgoing and the incoming destination are composed. The
        // lambda runs once for each, with screen naming which one it is drawing.
        AnimatedContent(
            targetState = destination,
            transitionSpec = contentTransform,
            label = "destination"
        ) { screen ->
                // A launcher shortcut only applies to the current chats destination
                // and is handed on together with a callback that consumes it.
                val pendingLauncherShortcut = launcherShortcut.takeIf {
                    // Comparing with destination keeps the shortcut away from the outgoing screen.
                    // A pending invite holds the shortcut back until the invite is cleared.
                    phase == RootPhase.Chats && destination == screen && inviteToken.value == null
                }
                // The callback stays the same instance while the consumer and the shortcut's
                // ordinal are unchanged. When no shortcut is pending, null is passed instead.
                val consumeLauncherShortcut = pendingLauncherShortcut?.let { shortcut ->
                    remember(onLauncherShortcutConsumed, shortcut.ordinal) {
                        { onLauncherShortcutConsumed(shortcut) }
                    }
                }
                // The state slot is keyed by the destination's string form, so destinations that
                // print the same share one slot.
                savedScreens.SaveableStateProvider(screen.toString()) {
                    // The call returns a composable that is invoked at once. It receives this
                    // AnimatedContent scope for animations tied to the transition.
                    RootDestinationContent(
                        screen = screen,
                        openChat = openChat,
                        openMessage = openMessage,
                        favourites = favourites,
                        shortcutOpened = consumeLauncherShortcut,
                        newGroup = newGroup,
                        bar = bar,
                        tab = tab,
                        currentDestination = destination,
                        viewModel = viewModel,
                        openProfile = openProfile,
                        inviteToken = inviteToken,
                        openGroup = openGroup,
                        openGroupChannels = openGroupChannels,
                        openVoiceChannel = openVoiceChannel,
                        callActions = callActions,
                        initialChat = initialChat,
                        animatedContentScope = this,
                        currentShortcut = pendingLauncherShortcut,
                        playerOpenRequest = playerOpenRequest,
                    ).invoke()
                }
            }
    }
}
