/*
 * Maps the root navigation state of one account onto a single RootDestination and animates changes
 * between destinations with AnimatedContent. invoke reads several mutable states and picks one
 * destination by a fixed priority. It then builds a transition spec driven by destination depth
 * and hands the destination and all navigation states to rootDestinationContent, which draws the
 * screen and can write back into those same states. Everything sits inside a key on accountScope,
 * so changing the scope drops remembered and saved screen state together.
 */
package ru.welvetec.android.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import ru.welvetec.android.LauncherShortcut
import ru.welvetec.android.ui.call.CallActions
import ru.welvetec.android.ui.component.GlassTabBar
import ru.welvetec.android.ui.component.RootTab
import ru.welvetec.android.update.updateAvailable
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.model.ChatSummary

/**
 * Выбирает экран корня по состоянию навигации и анимирует переход между экранами
 * в пределах области текущего аккаунта.
 */
internal class RootScreenContent(
    private val accountScope: String,
    private val accountId: String,
    private val motion: Boolean,
    private val tabState: MutableState<RootTab>,
    private val openChatState: MutableState<String?>,
    private val openProfileState: MutableState<String?>,
    private val favouritesState: MutableState<String?>,
    private val openGroupState: MutableState<String?>,
    private val inviteTokenState: State<String?>,
    private val navigationAccountState: MutableState<String?>,
    private val newGroupState: MutableState<Boolean>,
    private val launcherShortcut: LauncherShortcut?,
    private val phase: RootPhase,
    private val onLauncherShortcutConsumed: (LauncherShortcut) -> Unit,
    private val openMessageState: MutableState<String?>,
    private val viewModel: RootViewModel,
    private val openGroupChannelsState: MutableState<Boolean>,
    private val openVoiceChannelState: MutableState<String?>,
    private val callActions: CallActions,
    private val initialChatState: MutableState<ChatSummary?>,
    private val playerOpenRequestState: MutableState<Long>,
) {
    @Composable operator fun invoke() {
        // A new accountScope value throws away this whole subtree, including the saveable holder
        // and the remembered transition, so saved screen state from one scope never shows up under
        // another.
        key(accountScope) {
        // This holder is passed to rootDestinationContent so screens can keep rememberSaveable
        // state while AnimatedContent swaps them in and out.
        val savedScreens = rememberSaveableStateHolder()
        val tab = bar(tabState)
        // Reading each .value during composition subscribes this scope to that state, so any
        // change re-runs the destination choice below.
        val openChat = openChatState.value
        val openProfile = openProfileState.value
        val openFavourites = favouritesState.value
        val openGroup = openGroupState.value
        val inviteToken = inviteTokenState.value
        val pendingAccount = navigationAccountState.value
        val newGroup = newGroupState.value
        // The first matching branch wins. For example, with both an invite token and an open chat
        // set, Invite is shown, and the chat waits until the token is cleared.
        val destination = when {
            // While navigation points at another account (pending "B" with accountId "A"), every
            // other request is ignored and the chat list is shown. A null pending value, or one
            // equal to accountId, falls through to the next checks.
            pendingAccount != null && pendingAccount != accountId ->
                RootDestination.Tabs(RootTab.Chats)
            inviteToken != null -> RootDestination.Invite(inviteToken)
            openProfile != null -> RootDestination.Profile(openProfile)
            openGroup != null -> RootDestination.Group(openGroup)
            newGroup -> RootDestination.NewGroup
            openChat != null -> RootDestination.Chat(openChat)
            // The fallback reads tabState.value directly rather than the tab value passed on to
            // the content.
            openFavourites != null -> RootDestination.Favourites(openFavourites)
            else -> RootDestination.Tabs(tabState.value)
        }
        // The spec is remembered per motion value, so AnimatedContent gets the same lambda across
        // recompositions unless the motion flag changes.
        val contentTransform: AnimatedContentTransitionScope<RootDestination>.() -> ContentTransform =
            remember(motion) {
                {
                    // Only depth is compared, not the destination types, so any two screens of
                    // equal depth simply crossfade.
                    val sameScreenMove = targetState.depth == initialState.depth
                    val transform = when {
                        // With motion off, every change is instant whatever the depths, and this
                        // branch comes before all others.
                        !motion -> EnterTransition.None togetherWith ExitTransition.None
                        sameScreenMove ->
                            fadeIn(WelveTecMotion.standardFade()) togetherWith
                                fadeOut(WelveTecMotion.standardFade())
                        // Чат въезжает справа, список остаётся на месте до конца перехода.
                        initialState == RootDestination.Tabs(RootTab.Chats) &&
                            targetState is RootDestination.Chat -> {
                            // An initial offset of full means the chat starts one full width
                            // beyond the right edge and slides to zero.
                            slideInHorizontally(WelveTecMotion.quickOffset()) { full -> full } togetherWith
                                // The list stays composed with no exit animation until the
                                // entering chat has finished covering it.
                                ExitTransition.KeepUntilTransitionsFinished
                        }
                        initialState is RootDestination.Chat &&
                            targetState == RootDestination.Tabs(RootTab.Chats) -> {
                            // Чат уходит вправо, список при этом остаётся неподвижным.
                            EnterTransition.None togetherWith
                                slideOutHorizontally(WelveTecMotion.quickOffset()) { full -> full }
                        }
                        // For a push to a deeper screen, the new one enters from the right edge
                        // while the old one drifts left by a sixth of its width, both fading. On a
                        // 1080 px wide container that is -180 px.
                        targetState.depth > initialState.depth ->
                            slideInHorizontally(
                                animationSpec = WelveTecMotion.standardOffset(),
                            ) { full -> full }.plus(fadeIn(WelveTecMotion.standardFade())) togetherWith
                                slideOutHorizontally(
                                    animationSpec = WelveTecMotion.standardOffset(),
                                ) { full -> -full / 6 }.plus(fadeOut(WelveTecMotion.standardFade()))
                        else -> {
                            // A pop, or a move to a shallower screen, mirrors the push: the
                            // incoming screen returns from minus one sixth and the outgoing one
                            // slides a full width to the right.
                            slideInHorizontally(
                                animationSpec = WelveTecMotion.standardOffset(),
                            ) { full -> -full / 6 }.plus(fadeIn(WelveTecMotion.standardFade())) togetherWith
                                slideOutHorizontally(
                                    animationSpec = WelveTecMotion.standardOffset(),
                                ) { full -> full }.plus(fadeOut(WelveTecMotion.standardFade()))
                        }
                    }
                    // Giving the target its own depth as z-index keeps the deeper screen on top.
                    // On a push the incoming screen covers the old one; on a pop the outgoing
                    // deeper screen stays above the one revealed beneath it.
                    transform.targetContentZIndex = targetState.depth.toFloat()
                    transform
                }
            }
        // During a transition AnimatedContent keeps the outgoing destination composed and calls
        // the content for it as well as for the new target.
        AnimatedContent(
            targetState = destination,
            transitionSpec = contentTransform,
            label = "destination",
            content = rootDestinationContent(
                launcherShortcut,
                savedScreens,
                phase,
                destination,
                inviteTokenState,
                onLauncherShortcutConsumed,
                openChatState,
                openMessageState,
                favouritesState,
                newGroupState,
                tab,
                tabState,
                viewModel,
                openProfileState,
                openGroupState,
                openGroupChannelsState,
                openVoiceChannelState,
                callActions,
                initialChatState,
                playerOpenRequestState,
            ),
        )
        }
    }
}

/**
 * The root tab bar over [tabState], with the update badge while an update is available. The
 * lambda is remembered per state holder, so every screen gets the same instance.
 */
@Composable
private fun bar(tabState: MutableState<RootTab>): @Composable () -> Unit = remember(tabState) {
    {
        GlassTabBar(
            selected = tabState.value,
            onSelect = { tabState.value = it },
            updateAvailable = updateAvailable(),
        )
    }
}

/**
 * The content of the root AnimatedContent: each destination it composes (during a transition the
 * leaving one too) is drawn by [RootDestinationContent] inside its own saveable state, keyed by the
 * destination's string form. A pending launcher shortcut goes only to the destination being shown
 * while signed in and with no invite pending, together with the callback that consumes it.
 */
private fun rootDestinationContent(
    launcherShortcut: LauncherShortcut?,
    savedScreens: SaveableStateHolder,
    phase: RootPhase,
    destination: RootDestination,
    inviteToken: State<String?>,
    onLauncherShortcutConsumed: (LauncherShortcut) -> Unit,
    openChat: MutableState<String?>,
    openMessage: MutableState<String?>,
    favourites: MutableState<String?>,
    newGroup: MutableState<Boolean>,
    bar: @Composable () -> Unit,
    tab: MutableState<RootTab>,
    viewModel: RootViewModel,
    openProfile: MutableState<String?>,
    openGroup: MutableState<String?>,
    openGroupChannels: MutableState<Boolean>,
    openVoiceChannel: MutableState<String?>,
    callActions: CallActions,
    initialChat: MutableState<ChatSummary?>,
    playerOpenRequest: MutableState<Long>,
): @Composable AnimatedContentScope.(RootDestination) -> Unit = { screen ->
    val pendingLauncherShortcut = launcherShortcut.takeIf {
        phase == RootPhase.Chats && destination == screen && inviteToken.value == null
    }
    // Remembered per handler and shortcut, so recompositions pass the same lambda.
    val consumeLauncherShortcut = pendingLauncherShortcut?.let { shortcut ->
        remember(onLauncherShortcutConsumed, shortcut.ordinal) {
            { onLauncherShortcutConsumed(shortcut) }
        }
    }
    savedScreens.SaveableStateProvider(screen.toString()) {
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
