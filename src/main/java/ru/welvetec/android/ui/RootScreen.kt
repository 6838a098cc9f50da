/*
 * Picks the top-level phase (loading, sign-in or signed-in content) from the session state, and
 * holds the navigation targets in saveable state that the signed-in content both reads and writes.
 * Launched effects turn outside requests into writes on those holders: music opens, launcher
 * shortcuts, notification taps, voice channel requests, finished shares and call answers. Most of
 * these clear the other targets before setting their own. A change of account, or reaching
 * sign-in, resets the targets, using an owner id that is remembered once loading ends. The phase
 * is cross-faded, the call overlay is drawn above signed-in content, and an incoming share picker
 * is drawn over everything once an account is signed in.
 */
package ru.welvetec.android.ui

import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import ru.welvetec.android.LauncherShortcut
import ru.welvetec.android.notifications.MessageDestination
import ru.welvetec.android.ui.auth.AuthScreen
import ru.welvetec.android.ui.call.CallPhase
import ru.welvetec.android.ui.call.DirectCallOverlay
import ru.welvetec.android.ui.call.DirectCallViewModel
import ru.welvetec.android.ui.call.rememberCallActions
import ru.welvetec.android.ui.component.RootTab
import ru.welvetec.android.ui.group.InviteLink
import ru.welvetec.android.ui.share.IncomingShareViewModel
import ru.welvetec.android.ui.share.SharePicker
import ru.welvetec.android.ui.voice.VoiceNavigation
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.model.ChatSummary

/**
 * Область данных текущего аккаунта («аккаунт:поколение»); вне входа — «signed-out».
 */
val LocalAccountScope: ProvidableCompositionLocal<String> = staticCompositionLocalOf { "signed-out" }

/**
 * Ядро навигации. Решает, что показать: экран загрузки, авторизацию или основной
 * контент. Сами переключения анимирует [WelveTecMotion]: fade, а при выключенной
 * анимации — мгновенно.
 */
@Composable
fun RootScreen(
    modifier: Modifier = Modifier,
    musicOpenRequest: Long = 0,
    callOpenRequest: Long = 0,
    callAnswerRequest: Long = 0,
    incomingShare: IncomingShareViewModel? = null,
    notificationOpen: MessageDestination? = null,
    onNotificationConsumed: () -> Unit = {},
    launcherShortcut: LauncherShortcut? = null,
    onLauncherShortcutConsumed: (LauncherShortcut) -> Unit = {},
) {
    // The root view model supplies the session state and the generation number; together with the
    // user id, that number forms the account scope and is checked against voice requests.
    val vm: RootViewModel = hiltViewModel()
    // Звонок хранится в корне; его оверлей рисуется поверх любого таба.
    val callVm: DirectCallViewModel = hiltViewModel()
    val sessionState by vm.state.collectAsStateWithLifecycle()
    val call by callVm.call.state.collectAsStateWithLifecycle()
    val callError by callVm.call.error.collectAsStateWithLifecycle()
    // Ошибку звонка показываем системным Toast и сразу очищаем.
    val appContext = LocalContext.current
    // Keyed on the error value, so each new message restarts the effect; a null value shows no
    // toast but still calls clearError.
    LaunchedEffect(callError) {
        val msg = callError
        if (msg != null) Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
        callVm.call.clearError()
    }
    // These targets are saveable, so they survive activity recreation; the content below receives
    // the holders themselves and can change them.
    val rootOpenMessage = rememberSaveable { mutableStateOf<String?>(null) }
    val openChat = rememberSaveable { mutableStateOf<String?>(null) }
    val openProfile = rememberSaveable { mutableStateOf<String?>(null) }
    val openGroup = rememberSaveable { mutableStateOf<String?>(null) }
    // Held with plain remember rather than saved state, so this summary object is lost on
    // recreation while the id in openChat is kept.
    val initialChat = remember { mutableStateOf<ChatSummary?>(null) }
    val initialVoiceChannel = rememberSaveable { mutableStateOf<String?>(null) }
    val openGroupChannels = rememberSaveable { mutableStateOf(false) }
    val newGroup = rememberSaveable { mutableStateOf(false) }
    val favouriteSection = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedTab = rememberSaveable { mutableStateOf(RootTab.Chats) }
    // Highest music request number already acted on; because it is saved, the same number
    // delivered again after recreation does not reopen the player.
    val handledMusicRequest = rememberSaveable { mutableStateOf(0L) }
    // Zero is the value written whenever no player open is wanted.
    val playerOpenRequest = rememberSaveable { mutableStateOf(0L) }
    // Аккаунт, для которого собрана текущая навигация; при смене аккаунта она сбрасывается.
    val rememberedOwner = rememberSaveable { mutableStateOf<String?>(null) }

    // Unknown maps to Loading, SignedIn to Chats, and every other session state to Auth.
    val phase = when (sessionState) {
        is SessionState.Unknown -> RootPhase.Loading
        is SessionState.SignedIn -> RootPhase.Chats
        else -> RootPhase.Auth
    }
    // Null unless signed in; notifications, voice requests and shares are matched against this id.
    val activeOwner = (sessionState as? SessionState.SignedIn)?.user?.id
    val callActions = rememberCallActions(callVm, activeOwner)
    // Keyed on both request counters. It answers only when the answer counter equals the call's
    // key and the current call is in the Incoming phase, using that call's video flag; otherwise
    // nothing happens.
    LaunchedEffect(callAnswerRequest, callOpenRequest) {
        val current = callVm.call.state.value
        if (callAnswerRequest != callVm.call.key ||
            current?.phase != CallPhase.Incoming) return@LaunchedEffect
        callActions.answer(current.video)
    }
    // Kept as a State because the content receives the holder; currentInviteToken is its delegated
    // read for the shortcut effect.
    val inviteToken = InviteLink.token.collectAsStateWithLifecycle()
    val currentInviteToken by inviteToken
    // Reset rule, for example: remembered owner "a" and session now "b" resets everything, then
    // "b" is remembered. A first sign-in with nothing remembered keeps any pending targets.
    LaunchedEffect(activeOwner, phase) {
        if ((activeOwner != null && rememberedOwner.value != null &&
                rememberedOwner.value != activeOwner) ||
            (phase == RootPhase.Auth && rememberedOwner.value != null)
        ) {
            initialChat.value = null
            openChat.value = null
            rootOpenMessage.value = null
            openProfile.value = null
            openGroup.value = null
            openGroupChannels.value = false
            initialVoiceChannel.value = null
            newGroup.value = false
            favouriteSection.value = null
            selectedTab.value = RootTab.Chats
            playerOpenRequest.value = 0L
        }
        // Skipped during Loading, so a pass through the splash keeps the previous owner and a
        // reset still happens if a different account appears afterwards; in Auth the remembered
        // owner becomes null, so that reset fires once.
        if (phase != RootPhase.Loading) rememberedOwner.value = activeOwner
    }
    LaunchedEffect(musicOpenRequest, phase) {
        // Example: handled 3 and request 4 in Chats opens the Music tab with player request 4 and
        // marks 4 handled; a repeated 4 does nothing, and a request arriving in Auth or Loading
        // waits until the phase is Chats.
        if (phase == RootPhase.Chats && musicOpenRequest > handledMusicRequest.value) {
            initialChat.value = null
            openChat.value = null
            rootOpenMessage.value = null
            openProfile.value = null
            openGroup.value = null
            openGroupChannels.value = false
            initialVoiceChannel.value = null
            newGroup.value = false
            favouriteSection.value = null
            selectedTab.value = RootTab.Music
            playerOpenRequest.value = musicOpenRequest
            handledMusicRequest.value = musicOpenRequest
        }
    }
    // Ярлык лаунчера отменяет отложенный invite и сбрасывает навигацию.
    LaunchedEffect(launcherShortcut, phase, activeOwner) {
        // Also keyed on phase and owner, so a shortcut that arrives before sign-in is applied once
        // the Chats phase begins.
        val shortcut = launcherShortcut ?: return@LaunchedEffect
        if (phase != RootPhase.Chats) return@LaunchedEffect
        if (currentInviteToken != null) InviteLink.consume()
        initialChat.value = null
        openChat.value = null
        rootOpenMessage.value = null
        openProfile.value = null
        openGroup.value = null
        openGroupChannels.value = false
        initialVoiceChannel.value = null
        newGroup.value = false
        // Saved and Notes select a favourites section by name; other shortcuts leave none
        // selected.
        favouriteSection.value = when (shortcut) {
            LauncherShortcut.Saved -> "Chat"
            LauncherShortcut.Notes -> "Notes"
            else -> null
        }
        // The Music shortcut only switches tab; the player request is set to zero just below.
        selectedTab.value = if (shortcut == LauncherShortcut.Music) RootTab.Music else RootTab.Chats
        playerOpenRequest.value = 0L
    }
    // Переход из уведомления открывается, только если оно адресовано текущему
    // аккаунту; в любом случае запрос потребляется.
    LaunchedEffect(notificationOpen, phase, activeOwner) {
        val destination = notificationOpen ?: return@LaunchedEffect
        // Waiting through Loading keeps the owner check from comparing against a null id while the
        // session is still unknown.
        if (phase == RootPhase.Loading) return@LaunchedEffect
        if (destination.owner == activeOwner) {
            initialChat.value = null
            // Opens the chat by id and points it at the message, with the tab forced to Chats.
            openChat.value = destination.chatId
            rootOpenMessage.value = destination.messageId
            openProfile.value = null
            openGroup.value = null
            openGroupChannels.value = false
            initialVoiceChannel.value = null
            newGroup.value = false
            favouriteSection.value = null
            selectedTab.value = RootTab.Chats
        }
        onNotificationConsumed()
    }
    // Voice requests come from a shared stream rather than a parameter; clear receives the request
    // itself, both when it is rejected and after it is opened.
    val voiceOpenRequest by VoiceNavigation.request.collectAsStateWithLifecycle()
    LaunchedEffect(voiceOpenRequest, activeOwner, phase) {
        val destination = voiceOpenRequest ?: return@LaunchedEffect
        if (phase == RootPhase.Loading) return@LaunchedEffect
        // Запрос от другого аккаунта или прошлой сессии не открываем.
        if (destination.owner != activeOwner ||
            destination.accountEpoch != vm.generation
        ) {
            VoiceNavigation.clear(destination)
            return@LaunchedEffect
        }
        initialChat.value = null
        // Opens the group's chat and its channel list with the requested channel preselected;
        // openChat and openGroup both take the chat id.
        openChat.value = destination.chatId
        rootOpenMessage.value = null
        openProfile.value = null
        openGroup.value = destination.chatId
        openGroupChannels.value = true
        initialVoiceChannel.value = destination.channelId
        newGroup.value = false
        favouriteSection.value = null
        selectedTab.value = RootTab.Chats
        VoiceNavigation.clear(destination)
    }

    // Входящее «Поделиться»: выбор чата показывается только при вошедшем аккаунте.
    incomingShare?.let { share ->
        val completed by share.completed.collectAsStateWithLifecycle()
        // Чат открываем, только если отправка была от текущего аккаунта.
        LaunchedEffect(completed, activeOwner) {
            val delivered = completed ?: return@LaunchedEffect
            // While no account is signed in, activeOwner is null, so a result carrying an owner is
            // consumed without opening a chat.
            if (delivered.owner == activeOwner) {
                openChat.value = delivered.chatId
                rootOpenMessage.value = null
                initialChat.value = null
                openProfile.value = null
                openGroup.value = null
                initialVoiceChannel.value = null
                openGroupChannels.value = false
                newGroup.value = false
                favouriteSection.value = null
                selectedTab.value = RootTab.Chats
            }
            // Потребляем именно этот результат.
            share.consume(delivered)
        }
    }

    val motionEnabled = LocalMotionEnabled.current
    val transition: FiniteAnimationSpec<Float> =
        if (motionEnabled) WelveTecMotion.standardFade() else snap()
    // Crossfade keeps the outgoing phase composed during the fade, so the content may still be
    // running after activeOwner has become null.
    Crossfade(
        targetState = phase,
        modifier = modifier.fillMaxSize(),
        animationSpec = transition,
        label = "root",
    ) { target ->
        when (target) {
            RootPhase.Loading -> Splash()
            RootPhase.Chats -> {
                // Область аккаунта для всего дерева табов.
                val contentScope = "$activeOwner:${vm.generation}"
                CompositionLocalProvider(LocalAccountScope provides contentScope) {
                    // The state holders are passed themselves, so navigation done inside the
                    // content writes to the same saved state that the effects above reset.
                    RootScreenContent(
                        accountScope = contentScope,
                        // Non-null while signed in; a Chats phase fading out after sign-out gets "".
                        accountId = activeOwner.orEmpty(),
                        motion = motionEnabled,
                        tabState = selectedTab,
                        openChatState = openChat,
                        openProfileState = openProfile,
                        favouritesState = favouriteSection,
                        openGroupState = openGroup,
                        inviteTokenState = inviteToken,
                        navigationAccountState = rememberedOwner,
                        newGroupState = newGroup,
                        launcherShortcut = launcherShortcut,
                        phase = phase,
                        onLauncherShortcutConsumed = onLauncherShortcutConsumed,
                        openMessageState = rootOpenMessage,
                        viewModel = vm,
                        openGroupChannelsState = openGroupChannels,
                        openVoiceChannelState = initialVoiceChannel,
                        callActions = callActions,
                        initialChatState = initialChat,
                        playerOpenRequestState = playerOpenRequest,
                    ).invoke()
                }
            }
            RootPhase.Auth -> {
                // The auth form belongs to the signed-out phase: each time that phase begins, its
                // view model starts fresh on sign-in; the key outlives a recreation of the activity.
                val authForm = rememberSaveable { UUID.randomUUID().toString() }
                WelveTecBackground { AuthScreen(viewModel = hiltViewModel(key = "auth-$authForm")) }
            }
        }
        // Both checks matter: while Chats fades out, target is still Chats but phase has moved on,
        // so the overlay disappears at once instead of fading with the old content.
        if (target == RootPhase.Chats && phase == RootPhase.Chats) {
            call?.let {
                // Answering from the overlay uses the call's own video flag, as the request-driven
                // answer above does; opening a profile writes the shared openProfile holder.
                DirectCallOverlay(
                    state = it, call = callVm.call,
                    answer = { callActions.answer(it.video) },
                    notificationOpen = callOpenRequest,
                    onOpenProfile = { openProfile.value = it })
            }
        }
    }
    // Drawn after the root content, so the full-screen picker covers it. The draft stays pending
    // while signed out and the picker appears after sign-in.
    incomingShare?.let { share ->
        val draft by share.draft.collectAsStateWithLifecycle()
        // The smart-cast non-null activeOwner is passed to the picker as the account that sends
        // the share.
        if (activeOwner != null) draft?.let { SharePicker(share, it, activeOwner) }
    }
}

@Composable
private fun Splash() {
    // The splash is only the themed background, with nothing drawn inside it.
    WelveTecBackground {}
}
