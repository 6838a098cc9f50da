/*
 * Shows one chat: it binds to a ChatViewModel kept per account scope, opens the chat when it
 * enters composition and closes it when it leaves, and turns the ViewModel's flows plus its own
 * local state into a screen. Local state covers sheets, multi-select, the context menu, search and
 * jumps to a message. Layout values such as header and composer clearance, the newest-first
 * message list, the members map and a per-day cache are derived once here. They are then passed to
 * ChatScreenOverlay for the header, composer and sheets, and to a reversed LazyColumn of
 * ChatMessageItem inside WelveTecBackground. Any jump to a message goes through pendingJump:
 * jumpTo sets it, an effect loads older pages until the target exists, scrolls to it, flashes a
 * highlight and then clears the request.
 */
package ru.welvetec.android.ui.chat

import android.util.LruCache
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.comparisons.maxOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.component.ChatNotificationsSheet
import ru.welvetec.android.ui.component.ChatWallpaper
import ru.welvetec.android.ui.media.SharedChatBrowser
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.GlassTier
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

/**
 * Internal, so other files in this module can reuse the same header plate corners.
 */
internal val ChatHeaderPlateShape = RoundedCornerShape(20.dp)
/**
 * Two-digit 24-hour clock time, for example 09:05.
 */
private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
/**
 * Day number and full month name, formatted in the default locale.
 */
private val DAY_LABEL_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM")
private val DAY_LABEL_FORMAT_WITH_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy")
/**
 * Matches http or https links in any letter case, ending at the first whitespace, angle bracket or
 * quote character.
 */
private val LINK_PATTERN = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)

/**
 * The opt-in covers LazyLayoutCacheWindow, which is used for the list state below.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    chatId: String,
    onBack: () -> Unit,
    onOpenProfile: (String) -> Unit = {},
    onOpenGroup: (String) -> Unit = {},
    onOpenGroupChannels: (String) -> Unit = onOpenGroup,
    onOpenVoiceInvite: (groupId: String, inviteUrl: String) -> Unit = { group, _ -> onOpenGroupChannels(group) },
    onStartCall: ((chatId: String, peer: User, video: Boolean) -> Unit)? = null,
    modifier: Modifier = Modifier,
    tabs: (@Composable () -> Unit)? = null,
    initialMessageId: String? = null,
    initialSummary: ChatSummary? = null,
) {
    // The key includes the account scope, so each account gets its own ChatViewModel instance and
    // state is not shared across accounts.
    val viewModel: ChatViewModel = hiltViewModel(key = "chat-${LocalAccountScope.current}")
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Uses the ViewModel's summary only once its state belongs to this chatId. Otherwise it uses
    // initialSummary when the ids match, and null in all other cases, so a previous chat's header
    // is never shown for this one.
    val summary = (state.summary?.takeIf { state.chatId == chatId } ?: initialSummary?.takeIf { it.id == chatId })
    val preferences by viewModel.preferences.collectAsStateWithLifecycle()
    val stickerPacks by viewModel.stickerPacks.collectAsStateWithLifecycle()
    val stickersLoading by viewModel.stickersLoading.collectAsStateWithLifecycle()
    val stickersError by viewModel.stickersError.collectAsStateWithLifecycle()
    val colors = WelveTecThemeTokens.colors
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // Items within 20% of the viewport ahead of scrolling and 25% behind stay composed, which cuts
    // item churn when scrolling back and forth.
    val listState = rememberLazyListState(cacheWindow = LazyLayoutCacheWindow(aheadFraction = 0.2f, behindFraction = 0.25f))
    val library by viewModel.musicLibrary.collectAsStateWithLifecycle()
    // Bumped to ask the composer to collapse.
    var dismissComposerRequest by remember(chatId) { mutableStateOf(0) }
    // Remembered per chat so the lambda passed to children stays the same object across
    // recompositions. Each increment is a new collapse request the composer can observe.
    val dismissComposer: () -> Unit = remember(chatId) { { dismissComposerRequest++ } }
    val scope = rememberCoroutineScope()
    // Sheet for recording a video circle.
    var circleOpen by remember { mutableStateOf(false) }
    // Поиск по чату.
    var searchOpen by rememberSaveable(chatId) { mutableStateOf(false) }
    // Обзор общих вложений/медиа чата (`SharedChatBrowser`).
    var sharedOpen by rememberSaveable(chatId) { mutableStateOf(false) }
    // Список закреплённых сообщений.
    var pinsOpen by rememberSaveable(chatId) { mutableStateOf(false) }
    // Выбор режима пушей для этого чата.
    var alertsOpen by rememberSaveable(chatId) { mutableStateOf(false) }
    // Результат поиска, к которому надо прыгнуть.
    var searchSelection by remember(chatId) { mutableStateOf<ChatSearchSelection?>(null) }
    // Fullscreen image viewer: the URL to display; null = no preview.
    var viewerUrl by remember(chatId) { mutableStateOf<String?>(null) }
    // Message being forwarded; opens the forward sheet.
    var forwarding by remember { mutableStateOf<Message?>(null) }
    // Messages awaiting the delete-for-me confirmation (null = no sheet).
    var deleteAsk by remember(chatId, state.selfId) { mutableStateOf<List<Message>?>(null) }
    // Ids of the messages picked in multi-select mode; non-empty = selection mode active.
    val selectedIds = remember { mutableStateListOf<String>() }
    // Forward the selected messages (exclusive with `forwarding`).
    var forwardingMany by remember { mutableStateOf(false) }
    // Id сообщения, чьё контекстное меню открыто. Null = меню скрыто.
    var menuMessageId by remember { mutableStateOf<String?>(null) }
    // Id of the bubble shown in the context menu; may outlive [menuMessageId] while the menu closes.
    var menuPresentedId by remember { mutableStateOf<String?>(null) }
    // Нижняя граница шапки в px.
    var headerBottomPx by remember { mutableStateOf(0) }
    // Stays non-null while the menu is open and also while menuPresentedId keeps the bubble shown
    // during the close animation. Fade and list freezing therefore last until the menu is fully
    // gone.
    val focusedMessageId: String? = menuMessageId ?: menuPresentedId
    // Bounds of the focused bubble in window coordinates.
    val focusedFadeBounds = remember(chatId) { mutableStateOf<Rect?>(null) }
    // Window position of the message list; `chatEdgeFade` subtracts it from `focusedFadeBounds`.
    val listWindowOrigin = remember(chatId) { mutableStateOf(Offset.Zero) }
    var stickerPreviewOpen by remember { mutableStateOf(false) }
    val contextMotion = LocalMotionEnabled.current
    val contextBlurEnabled = WelveTecThemeTokens.glassTier == GlassTier.Blur
    // Either the context menu or the sticker preview dims and blurs the background.
    val contextObscured = menuMessageId != null || stickerPreviewOpen
    val chatView = LocalView.current
    val insetsDensity = LocalDensity.current
    // Too little room under the header to show the context menu with the header in place.
    val reclaimHeaderForContext = insetsDensity.run { (chatView.height - headerBottomPx).toDp() } < 360.dp
    // Animates to 8 dp only when the glass tier supports blur and something obscures the chat. In
    // every other case it settles at 0.
    val backdropBlur by animateDpAsState(
        targetValue = if (contextBlurEnabled && contextObscured) 8.dp else 0.dp,
        animationSpec = messageContextMotion(contextMotion, contextObscured),
        label = "chatContextBlur",
    )
    // Dimming applies on every glass tier. Only the blur above depends on the tier.
    val backdropAlpha by animateFloatAsState(
        targetValue = if (contextObscured) 0.45f else 1f,
        animationSpec = messageContextMotion(contextMotion, contextObscured),
        label = "chatContextDim",
    )

    // Blurs and dims content behind an open context menu; [dimOnly] skips the blur.
    fun contextBackdrop(dimOnly: Boolean = false): Modifier =
        (if (dimOnly) Modifier else Modifier.contextBlur { backdropBlur })
            .graphicsLayer { alpha = backdropAlpha }

    // One shared modifier instance, passed to both the list items and the overlay so they dim and
    // blur in step.
    val contextBackdrop = contextBackdrop()
    // Подсветка целевого сообщения после прыжка из поиска/закрепа.
    var highlightId by remember { mutableStateOf<String?>(null) }
    // Pending scroll to a message; `initialMessageId` seeds it.
    var pendingJump by remember(chatId, initialMessageId) { mutableStateOf(initialMessageId?.let { MessageJump(it) }) }
    // Drops pendingJump only when it targets the current search hit. A jump started from a pin or
    // from shared media keeps running.
    val closeSearchNavigation: () -> Unit = {
        if (pendingJump?.messageId == searchSelection?.messageId) pendingJump = null
        searchSelection = null
    }
    val forwardTargets by viewModel.forwardTargets.collectAsStateWithLifecycle()

    // Runs again whenever chatId changes, so the ViewModel always tracks the chat being shown.
    LaunchedEffect(chatId) { viewModel.open(chatId) }
    // When the screen leaves composition, or viewModel or chatId changes, the chat that was open
    // is closed.
    DisposableEffect(viewModel, chatId) {
        onDispose {
            viewModel.close(chatId)
        }
    }

    // Clearing the error after the toast sets the key back to false, so the next failure starts
    // this effect again.
    LaunchedEffect(state.mediaError) {
        if (state.mediaError) {
            Toast.makeText(context, context.getString(R.string.media_upload_failed), Toast.LENGTH_LONG).show()
            viewModel.clearMediaError()
        }
    }
    LaunchedEffect(state.mutationError, state.mutationErrorRes) {
        // A string resource takes precedence over a raw error text. If neither is set, no toast is
        // shown.
        val text = state.mutationErrorRes?.let { context.getString(it) } ?: state.mutationError
        if (text != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
            viewModel.clearMutationError()
        }
    }
    // System back: сначала сбрасываем selection mode, потом контекст-меню и поиск, потом закрываем чат.
    BackHandler {
        when {
            selectedIds.isNotEmpty() -> selectedIds.clear()
            menuMessageId != null -> menuMessageId = null
            searchSelection != null -> closeSearchNavigation()
            else -> {
                // close also runs again from the DisposableEffect once the screen leaves
                // composition.
                viewModel.close(chatId)
                onBack()
            }
        }
    }

    val newest = state.messages.lastOrNull()
    // Keyed on the newest message id, so it runs when a newer message arrives at the end, not on
    // every list change.
    LaunchedEffect(newest?.id) {
        if (newest != null) {
            // Every new newest message marks the chat read.
            viewModel.markRead()
            // Follow new messages only when the list already sits at the newest end.
            if (pendingJump == null && searchSelection == null && listState.firstVisibleItemIndex <= 2) {
                listState.animateScrollToItem(0)
            }
        }
    }

    // Restarts per chat. It notifies the ViewModel whenever the last visible index (the oldest
    // shown row in a reversed list) or the message count changes.
    LaunchedEffect(listState, state.chatId) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to state.messages.size }
            .distinctUntilChanged()
            .collect { viewModel.onVisibleChanged() }
    }

    // A null target means the message can't be resolved, so only a toast is shown and no jump is
    // queued.
    val jumpTo: (String?) -> Unit = { targetId ->
        if (targetId == null) {
            Toast.makeText(context, R.string.chat_jump_missing, Toast.LENGTH_SHORT).show()
        } else {
            pendingJump = MessageJump(targetId)
        }
    }

    // A new pendingJump restarts this effect and cancels any jump still running. Requests for
    // another chat wait until the state switches to chatId.
    LaunchedEffect(chatId, state.chatId, pendingJump) {
        val request = pendingJump ?: return@LaunchedEffect
        if (state.chatId != chatId) return@LaunchedEffect

        // Indexes into the newest-first order, which matches the LazyColumn item index. Example:
        // with 50 messages and the target 48th oldest-first, the result is 2.
        fun indexOfTarget(): Int =
            state.messages.asReversed().indexOfFirst { it.id == request.messageId }

        try {
            // Wait (bounded) until the target message is loaded into the list.
            val index = withTimeoutOrNull(12_000L) {
                snapshotFlow { indexOfTarget() }
                    .onEach { if (it < 0) viewModel.loadOlder() }
                    .first { it >= 0 }
            }
            if (index == null) {
                Toast.makeText(context, R.string.chat_jump_missing, Toast.LENGTH_SHORT).show()
                return@LaunchedEffect
            }
            // Scrolls instantly when motion is disabled.
            if (contextMotion) {
                listState.animateScrollToItem(index)
            } else {
                listState.scrollToItem(index)
            }
            highlightId = request.messageId
            // Launched in the screen scope, not in this effect. The finally block clears
            // pendingJump, which restarts the effect and would cancel a child coroutine before the
            // highlight fades.
            scope.launch {
                // Гасим вспышку, только если её не заменил свежий прыжок.
                delay(1_500)
                if (highlightId == request.messageId) highlightId = null
            }
        } finally {
            // Clears only its own request, so a newer jump queued meanwhile is kept.
            if (pendingJump == request) pendingJump = null
        }
    }

    // Fallback на viewModel.currentUserId, пока стейт не получил selfId.
    val selfId = state.selfId.ifEmpty { viewModel.currentUserId }
    // Only direct chats have a peer: the first member who is not the current user. Groups and
    // unknown summaries give null.
    val peer = summary?.takeIf { !it.isGroup }?.members?.firstOrNull { it.id != selfId }

    // Picking a result records it as the search selection, closes search and queues a jump. Media
    // comes only from messages of this chat.
    if (searchOpen) {
        ChatSearch(
            onClose = { searchOpen = false },
            search = { q -> viewModel.searchMessages(chatId, q) },
            members = summary?.members.orEmpty(),
            onPick = { selection ->
                searchSelection = selection
                searchOpen = false
                jumpTo(selection.messageId)
            },
            media = state.messages.takeIf { state.chatId == chatId }.orEmpty(),
            canSearch = !state.offline,
            selection = searchSelection,
        )
    }

    if (sharedOpen) {
        // Bumped by retry; as a key of the fetch effect, each increment starts a new fetch.
        var attempt by remember { mutableIntStateOf(0) }
        var remote by remember(chatId) { mutableStateOf<List<Message>>(emptyList()) }
        var fetching by remember { mutableStateOf(false) }
        var failed by remember { mutableStateOf(false) }
        // Offline marks the fetch failed without calling the ViewModel. Going back online restarts
        // the effect and fetches again.
        LaunchedEffect(chatId, attempt, state.offline) {
            if (state.offline) {
                failed = true
                return@LaunchedEffect
            }
            fetching = true
            failed = false
            try {
                viewModel.sharedMedia(chatId)
                    .onSuccess { remote = it }
                    .onFailure { failed = true }
            } finally {
                // In finally, so the spinner clears on failure and on cancellation too.
                fetching = false
            }
        }
        val cached = state.messages.takeIf { state.chatId == chatId }.orEmpty()
        // Combines loaded messages with the fetched ones, and is recomputed only when either list
        // changes.
        val sharedMessages = remember(cached, remote) { cached + remote }
        // The self chat is shown under the saved-messages title, not under the state title.
        val title = if (summary?.isSelfChat(state.selfId.orEmpty()) == true) {
            stringResource(R.string.chats_saved)
        } else {
            state.title
        }
        SharedChatBrowser(
            title = title,
            messages = sharedMessages,
            fetching = fetching,
            unavailable = failed || state.offline,
            onRetry = { attempt += 1 },
            onBack = { sharedOpen = false },
            onOpenMessage = { id ->
                sharedOpen = false
                closeSearchNavigation()
                jumpTo(id)
            },
            !state.offline,
        )
    }

    var composerHeightPx by remember { mutableStateOf(0) }
    // Высота композера + зазор: нижняя граница ленты и её маски.
    val composerClearance = if (composerHeightPx > 0) {
        insetsDensity.run { composerHeightPx.toDp() }
    } else {
        80.dp
    }
    val bottomFade = composerClearance + 20.dp
    val pinClearance = if (state.pinned.isEmpty()) 0.dp else 64.dp
    val tabsClearance = if (tabs != null) 48.dp else 0.dp
    val mediaClearance = if (state.failedMediaName != null) 48.dp else 0.dp
    val measuredHeaderBottom = insetsDensity.run { headerBottomPx.toDp() }
    // Takes the larger of an estimate and the measured header. Example: pins and tabs shown add 64
    // + 48 to 92, giving 204 dp before islandTopPadding. This is compared with the measured bottom
    // plus 12 dp.
    val headerClearance = maxOf(
        islandTopPadding(92.dp + pinClearance + tabsClearance + mediaClearance),
        measuredHeaderBottom + 12.dp,
    )
    val headerClearancePx = insetsDensity.run { headerClearance.toPx() }
    // A reversed view of the list, rebuilt only when the messages list object changes.
    val messagesNewestFirst = remember(state.messages) { state.messages.asReversed() }
    val members = summary?.members.orEmpty()
    // Lets items and pins look up a sender by id without scanning the members list.
    val membersById = remember(members) {
        members.associateBy { it.id }
    }
    // Pins are shown only once the state belongs to this chat, never from the previous one.
    val currentPins = state.pinned.takeIf { state.chatId == chatId }.orEmpty()

    if (pinsOpen) {
        PinnedMessagesSheet(
            pins = currentPins,
            members = membersById,
            onOpen = { messageId ->
                pinsOpen = false
                closeSearchNavigation()
                jumpTo(messageId)
            },
            onDismiss = { pinsOpen = false },
        )
    }

    // The sheet needs a summary; without one, alertsOpen has no visible effect.
    if (alertsOpen && summary != null) {
        ChatNotificationsSheet(
            summary = summary,
            title = summary.titleFor(selfId),
            onSelect = { request ->
                viewModel.updateNotifications(chatId, request)
                alertsOpen = false
            },
            onDismiss = { alertsOpen = false },
        )
    }

    // @mention-подсказки: участники группы без себя.
    val group = summary?.isGroup == true
    // Direct chats get no mention suggestions.
    val mentionMembers = remember(members, group, state.selfId) {
        if (group) members.filter { it.id != state.selfId } else emptyList()
    }
    // Day of each message timestamp, cached per chat and zone.
    val zone = ZoneId.systemDefault()
    // Holds up to 256 parsed timestamps. A new chat or time zone starts an empty cache, so days
    // never mix zones.
    val days = remember(chatId, zone) { LruCache<String, LocalDate>(256) }
    // A cache miss parses the timestamp with localDate. Only non-null results are stored, so a
    // string that can't be parsed is tried again on each lookup.
    val messageDay = remember(days, zone) {
        { iso: String ->
            days[iso] ?: localDate(iso, zone)?.also { days.put(iso, it) }
        }
    }
    // The wallpaper is blurred when the tier allows it but never dimmed; only the foreground
    // layers take backdropAlpha.
    val contentWithWallpaper: @Composable () -> Unit = {
        ChatWallpaper(
            preferences = preferences,
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (contextBlurEnabled) {
                        Modifier.contextBlur { backdropBlur }
                    } else {
                        Modifier
                    },
                ),
        )
    }
    // The overlay gets the full screen state and callbacks, because it draws the header, composer
    // and every sheet.
    val contextOverlay: @Composable () -> Unit = {
        ChatScreenOverlay(
            summary = summary,
            selfId = selfId,
            peer = peer,
            chatId = chatId,
            currentPins = currentPins,
            viewModel = viewModel,
            onStartCall = onStartCall,
            alertsOpen = alertsOpen,
            dismissComposer = dismissComposer,
            onOpenGroup = onOpenGroup,
            reclaimHeaderForContext = reclaimHeaderForContext,
            onBack = onBack,
            onOpenGroupChannels = onOpenGroupChannels,
            searchOpen = searchOpen,
            sharedOpen = sharedOpen,
            pinsOpen = pinsOpen,
            tabs = tabs,
            listState = listState,
            messagesNewestFirst = messagesNewestFirst,
            headerClearancePx = headerClearancePx,
            messageDay = messageDay,
            zone = zone,
            focusedMessageId = focusedMessageId,
            pinClearance = pinClearance,
            tabsClearance = tabsClearance,
            mediaClearance = mediaClearance,
            measuredHeaderBottom = measuredHeaderBottom,
            selectedIds = selectedIds,
            composerClearance = composerClearance,
            searchSelection = searchSelection,
            jumpTo = jumpTo,
            closeSearchNavigation = closeSearchNavigation,
            contextBackdrop = contextBackdrop,
            mentionMembers = mentionMembers,
            context = context,
            state = state,
            onOpenProfile = onOpenProfile,
            stickerPreviewOpen = stickerPreviewOpen,
            backdropBlur = backdropBlur,
            backdropAlpha = backdropAlpha,
            headerBottomPx = headerBottomPx,
            clipboard = clipboard,
            deleteAsk = deleteAsk,
            forwardingMany = forwardingMany,
            scope = scope,
            pendingJump = pendingJump,
            composerHeightPx = composerHeightPx,
            library = library,
            stickerPacks = stickerPacks,
            stickersLoading = stickersLoading,
            stickersError = stickersError,
            dismissComposerRequest = dismissComposerRequest,
            circleOpen = circleOpen,
            viewerUrl = viewerUrl,
            forwardTargets = forwardTargets,
            forwarding = forwarding,
        )
    }
    WelveTecBackground(
        modifier = modifier,
        contentOverlay = contentWithWallpaper,
        contextOverlay = contextOverlay,
        edgeToEdge = false,
    ) {
        // Even the empty chat keeps the blank-tap dismiss and the context backdrop.
        if (state.messages.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .dismissComposerOnBlankTap(dismissComposer)
                    .then(contextBackdrop),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.chat_empty),
                    color = colors.mutedForeground,
                )
            }
        } else {
            // Solid edge fill unless a photo wallpaper or the aurora pattern is shown.
            val edgePaintFill = colors.background.takeUnless {
                (preferences.photoWallpaperEnabled && preferences.photoWallpaper != null) ||
                    (preferences.chatPattern && preferences.wallpaper == "aurora")
            }
            // Records the list's window position so the focused bubble bounds, kept in window
            // coordinates, can be moved into list-local coordinates for the fade.
            val edgeFade = Modifier
                .fillMaxSize()
                .dismissComposerOnBlankTap(dismissComposer)
                .onGloballyPositioned { coords ->
                    listWindowOrigin.value = coords.localToWindow(Offset.Zero)
                }
                .chatEdgeFade(
                    topFade = measuredHeaderBottom + 8.dp,
                    bottomFade = bottomFade,
                    composerClearance = composerClearance,
                    edgePaintFill = edgePaintFill,
                    focusedBubbleBounds = {
                        if (focusedMessageId != null) {
                            // Moves the window-space bounds by minus the list origin. Example: a
                            // bubble at window y 900 with the list at y 100 ends up at local y
                            // 800.
                            focusedFadeBounds.value?.translate(-listWindowOrigin.value)
                        } else {
                            null
                        }
                    },
                )
            // The list is frozen while a bubble is focused or the sticker preview is open.
            val listScrollEnabled = focusedMessageId == null && !stickerPreviewOpen
            // reverseLayout puts index 0, the newest message, at the bottom. The top padding uses
            // the larger of a 62 dp estimate and the measured header plus 8 dp.
            LazyColumn(
                modifier = edgeFade,
                state = listState,
                contentPadding = PaddingValues(
                    top = maxOf(
                        islandTopPadding(62.dp + pinClearance + tabsClearance + mediaClearance),
                        measuredHeaderBottom + 8.dp,
                    ),
                    bottom = composerClearance + 20.dp,
                ),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(
                    if (preferences.msgDensity == "dense") 0.dp else 2.dp,
                ),
                userScrollEnabled = listScrollEnabled,
            ) {
                // Keys must be unique and stable, so rows keep their state as the list changes.
                // When localId is present it is used in place of id.
                itemsIndexed(
                    items = messagesNewestFirst,
                    key = { _, m: Message -> m.localId ?: m.id },
                ) { index, message ->
                    ChatMessageItem(
                        ordered = messagesNewestFirst,
                        index = index,
                        message = message,
                        days = days,
                        focusedMessageId = focusedMessageId,
                        messageDay = messageDay,
                        zone = zone,
                        contextBackdrop = contextBackdrop,
                        isGroup = group,
                        membersById = membersById,
                        selectedIds = selectedIds,
                        reclaimHeaderForContext = reclaimHeaderForContext,
                        viewModel = viewModel,
                        onOpenProfile = onOpenProfile,
                        onOpenVoiceInvite = onOpenVoiceInvite,
                        dismissComposer = dismissComposer,
                        clipboard = clipboard,
                        jumpTo = jumpTo,
                        deleteAsk = deleteAsk,
                        viewerUrl = viewerUrl,
                        members = members,
                        focusedFadeBounds = focusedFadeBounds,
                        state = state,
                        preferences = preferences,
                        highlightId = highlightId,
                        menuMessageId = menuMessageId,
                        stickerPreviewOpen = stickerPreviewOpen,
                        headerBottomPx = headerBottomPx,
                        forwarding = forwarding,
                        menuPresentedId = menuPresentedId,
                    )
                }
            }
        }
    }
}
