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
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Patterns
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.roundToIntRect
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.ConnectionBanner
import ru.welvetec.android.ui.component.DeliveryMark
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.media.AttachmentPicker
import ru.welvetec.android.ui.media.AttachmentSelection
import ru.welvetec.android.ui.media.CircleVideoBody
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.android.ui.media.VideoThumbnail
import ru.welvetec.android.ui.media.VoiceNoteBody
import ru.welvetec.android.ui.media.VoiceRecorder
import ru.welvetec.android.ui.media.VoiceRecordingBar
import ru.welvetec.android.ui.media.rememberVoiceRecorder
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.data.SharedMusic
import ru.welvetec.core.data.SharedMusicCodec
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.LinkPreview
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack
import ru.welvetec.core.network.api.safeHttpUrl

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
    val dismissComposerRequestState = remember(chatId) { mutableStateOf(0) }
    var dismissComposerRequest by dismissComposerRequestState
    // Remembered per chat so the lambda passed to children stays the same object across
    // recompositions. Each increment is a new collapse request the composer can observe.
    val dismissComposer: () -> Unit = remember(chatId) { { dismissComposerRequest++ } }
    val scope = rememberCoroutineScope()
    // Sheet for recording a video circle.
    val circleOpenState = remember { mutableStateOf(false) }
    var circleOpen by circleOpenState
    // Поиск по чату.
    val searchOpenState = rememberSaveable(chatId) { mutableStateOf(false) }
    var searchOpen by searchOpenState
    // Обзор общих вложений/медиа чата (`SharedChatBrowser`).
    val sharedOpenState = rememberSaveable(chatId) { mutableStateOf(false) }
    var sharedOpen by sharedOpenState
    // Список закреплённых сообщений.
    val pinsOpenState = rememberSaveable(chatId) { mutableStateOf(false) }
    var pinsOpen by pinsOpenState
    // Выбор режима пушей для этого чата.
    val alertsOpenState = rememberSaveable(chatId) { mutableStateOf(false) }
    var alertsOpen by alertsOpenState
    // Результат поиска, к которому надо прыгнуть.
    val searchSelectionState = remember(chatId) { mutableStateOf<ChatSearchSelection?>(null) }
    var searchSelection by searchSelectionState
    // Fullscreen image viewer: the URL to display; null = no preview.
    val viewerUrlState = remember(chatId) { mutableStateOf<String?>(null) }
    var viewerUrl by viewerUrlState
    // Message being forwarded; opens the forward sheet.
    val forwardingState = remember { mutableStateOf<Message?>(null) }
    var forwarding by forwardingState
    // Messages awaiting the delete-for-me confirmation (null = no sheet).
    val deleteAskState = remember(chatId, state.selfId) { mutableStateOf<List<Message>?>(null) }
    var deleteAsk by deleteAskState
    // Ids of the messages picked in multi-select mode; non-empty = selection mode active.
    val selectedIds = remember { mutableStateListOf<String>() }
    // Forward the selected messages (exclusive with `forwarding`).
    val forwardingManyState = remember { mutableStateOf(false) }
    var forwardingMany by forwardingManyState
    // Id сообщения, чьё контекстное меню открыто. Null = меню скрыто.
    val menuMessageIdState = remember { mutableStateOf<String?>(null) }
    var menuMessageId by menuMessageIdState
    // Id of the bubble shown in the context menu; may outlive [menuMessageId] while the menu closes.
    val menuPresentedIdState = remember { mutableStateOf<String?>(null) }
    var menuPresentedId by menuPresentedIdState
    // Нижняя граница шапки в px.
    val headerBottomPxState = remember { mutableStateOf(0) }
    var headerBottomPx by headerBottomPxState
    // Stays non-null while the menu is open and also while menuPresentedId keeps the bubble shown
    // during the close animation. Fade and list freezing therefore last until the menu is fully
    // gone.
    val focusedMessageId: String? = menuMessageId ?: menuPresentedId
    // Bounds of the focused bubble in window coordinates.
    val focusedFadeBounds = remember(chatId) { mutableStateOf<Rect?>(null) }
    // Window position of the message list; `chatEdgeFade` subtracts it from `focusedFadeBounds`.
    val listWindowOrigin = remember(chatId) { mutableStateOf(Offset.Zero) }
    val stickerPreviewOpenState = remember { mutableStateOf(false) }
    var stickerPreviewOpen by stickerPreviewOpenState
    val motionEnabled = LocalMotionEnabled.current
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
        animationSpec = messageContextMotion(motionEnabled, contextObscured),
        label = "chatContextBlur",
    )
    // Dimming applies on every glass tier. Only the blur above depends on the tier.
    val backdropAlpha by animateFloatAsState(
        targetValue = if (contextObscured) 0.45f else 1f,
        animationSpec = messageContextMotion(motionEnabled, contextObscured),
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
    val pendingJumpState = remember(chatId, initialMessageId) { mutableStateOf(initialMessageId?.let { MessageJump(it) }) }
    var pendingJump by pendingJumpState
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
            viewModel.leave(chatId)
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
                viewModel.leave(chatId)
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
            .collect(LoadOlderCollector<Unit>(viewModel))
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
                snapshotFlow { state.messages.size to indexOfTarget() }
                    .onEach { if (it.second < 0) viewModel.loadOlder() }
                    .first { it.second >= 0 }
                    .second
            }
            if (index == null) {
                Toast.makeText(context, R.string.chat_jump_missing, Toast.LENGTH_SHORT).show()
                return@LaunchedEffect
            }
            // Scrolls instantly when motion is disabled.
            if (motionEnabled) {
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
            find = { q -> viewModel.searchMessages(chatId, q) },
            members = summary?.members.orEmpty(),
            onOpenMessage = { selection ->
                searchSelection = selection
                searchOpen = false
                jumpTo(selection.messageId)
            },
            cachedMessages = state.messages.takeIf { state.chatId == chatId }.orEmpty(),
            online = !state.offline,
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
            chatName = title,
            messages = sharedMessages,
            refreshing = fetching,
            refreshFailed = failed || state.offline,
            onRetry = { attempt += 1 },
            onClose = { sharedOpen = false },
            onShowMessage = { id ->
                sharedOpen = false
                closeSearchNavigation()
                jumpTo(id)
            },
            canRefresh = !state.offline,
        )
    }

    val composerHeightPxState = remember { mutableStateOf(0) }
    var composerHeightPx by composerHeightPxState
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
            messages = currentPins,
            members = membersById,
            onChoose = { messageId ->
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
            chat = summary,
            title = summary.titleFor(selfId),
            onSave = { request ->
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
            prefs = preferences,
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
            alertsOpen = alertsOpenState,
            dismissComposer = dismissComposer,
            onOpenGroup = onOpenGroup,
            reclaimHeaderForContext = reclaimHeaderForContext,
            onBack = onBack,
            onOpenGroupChannels = onOpenGroupChannels,
            searchOpen = searchOpenState,
            sharedOpen = sharedOpenState,
            pinsOpen = pinsOpenState,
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
            searchSelection = searchSelectionState,
            jumpTo = jumpTo,
            closeSearchNavigation = closeSearchNavigation,
            contextBackdrop = contextBackdrop,
            mentionMembers = mentionMembers,
            context = context,
            state = state,
            onOpenProfile = onOpenProfile,
            stickerPreviewOpen = stickerPreviewOpenState,
            backdropBlur = backdropBlur,
            backdropAlpha = backdropAlpha,
            headerBottomPx = headerBottomPxState,
            clipboard = clipboard,
            deleteAsk = deleteAskState,
            forwardingMany = forwardingManyState,
            scope = scope,
            pendingJump = pendingJumpState,
            composerHeightPx = composerHeightPxState,
            library = library,
            stickerPacks = stickerPacks,
            stickersLoading = stickersLoading,
            stickersError = stickersError,
            dismissComposerRequest = dismissComposerRequestState,
            circleOpen = circleOpenState,
            viewerUrl = viewerUrlState,
            forwardTargets = forwardTargets,
            forwarding = forwardingState,
        )
    }
    WelveTecBackground(
        modifier = modifier,
        wallpaperContent = contentWithWallpaper,
        overlay = contextOverlay,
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
                    top = measuredHeaderBottom + 8.dp,
                    bottom = bottomFade,
                    clearance = composerClearance,
                    background = edgePaintFill,
                    protectedBounds = {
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
                        deleteAsk = deleteAskState,
                        viewerUrl = viewerUrlState,
                        members = members,
                        focusedFadeBounds = focusedFadeBounds,
                        state = state,
                        preferences = preferences,
                        highlightId = highlightId,
                        menuMessageId = menuMessageIdState,
                        stickerPreviewOpen = stickerPreviewOpen,
                        headerBottomPx = headerBottomPx,
                        forwarding = forwardingState,
                        menuPresentedId = menuPresentedIdState,
                    )
                }
            }
        }
    }
}

/*
 * Shows chats as forward targets inside a glass action sheet, under a fixed heading. When the list
 * is empty it shows a hint; otherwise it shows a lazy list keyed by chat id. Tapping a row hands
 * that ChatListItem to onPick, and closing the sheet goes through onDismiss.
 */
/**
 * Выбор контакта для пересылки. Показывается в {@link GlassActionSheet}; список ограничен
 * по высоте, при пустом списке выводится подсказка.
 */
@Composable
internal fun ForwardPicker(
    targets: List<ChatListItem>,
    selfId: String,
    onDismiss: () -> Unit,
    onPick: (ChatListItem) -> Unit,
) {
    // Theme colors are read once here and shared by the heading, the empty-state hint and every
    // row title.
    val colors = WelveTecThemeTokens.colors
    GlassActionSheet(onDismiss = onDismiss) {
        Text(
            text = stringResource(R.string.chat_forward_to),
            color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp),
        )
        if (targets.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_forward_empty),
                color = colors.mutedForeground, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            )
        } else {
            // Rows are keyed by summary.id, so ids must be unique within targets, because Compose
            // lazy lists reject duplicate keys. Above 420dp the list scrolls inside the sheet
            // instead of growing it.
            androidx.compose.foundation.lazy.LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                content = {
                    items(
                        count = targets.size,
                        key = { targets[it].summary.id },
                    ) { index ->
                        val item = targets[index]
                        // A blank chat title falls back to the peer's id, then to the localized
                        // untitled text. For example, a title of "  " with peer "u42" shows "u42".
                        // ifBlank also treats whitespace-only strings as blank.
                        // The peer of a direct chat: its first member other than selfId.
                        val peer = item.summary.members.firstOrNull { it.id != selfId }
                        // The saved chat goes by its own name, as in the chat list.
                        val title = (if (item.summary.isSelfChat(selfId)) stringResource(R.string.chats_saved) else item.summary.titleFor(selfId))
                            .ifBlank { peer?.id.orEmpty() }.ifBlank { stringResource(R.string.common_untitled) }
                        // The avatar has no tap handler, so picking a chat relies on the
                        // clickable modifier on the whole row.
                        ListItem(
                            leadingContent = {
                                Avatar(
                                    seed = peer?.id ?: item.summary.id, name = title,
                                    avatarUrl = item.summary.avatarUrl ?: peer?.avatarUrl, size = 40.dp,
                                    profileColor = peer?.profileColor,
                                )
                            },
                            headlineContent = {
                                Text(title, color = colors.foreground, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            },
                            colors = androidx.compose.material3.ListItemDefaults.colors(containerColor = Color.Transparent),
                            modifier = Modifier.clickable { onPick(item) },
                        )
                    }
                }
            )
        }
    }
}

/*
 * Draws one call entry in a chat timeline as a centred glass pill holding a call-type icon, a
 * title and an optional duration. The CallNotice fields drive everything: video picks the icon,
 * missed turns the icon and title to the danger colour, and a null duration leaves out the last
 * text.
 */
/**
 * Private top-level, so only this file can use it; the passed modifier goes on the outer
 * full-width row, not on the pill.
 */
@Composable
private fun CallBubble(
    call: CallNotice,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    // The outer row spans the width and centres its child, so the pill stays in the middle however
    // short its content is.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // liquidGlass comes before padding, so the glass shape covers the padded area around the
        // icon and texts.
        Row(
            modifier = Modifier
                .liquidGlass(shape = WelveTecShapes.inset)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null contentDescription keeps the icon out of accessibility; the title text
            // carries the meaning.
            Icon(
                imageVector = ImageVector.vectorResource(
                    if (call.video) R.drawable.ic_mw_video else R.drawable.ic_mw_phone,
                ),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (call.missed) colors.danger else colors.mutedForeground,
            )
            Text(
                text = stringResource(call.titleRes),
                color = if (call.missed) colors.danger else colors.foreground,
                fontSize = 13.sp,
            )
            // When duration is null nothing is composed here, so the pill holds only the icon and
            // title.
            call.duration?.let {
                Text(
                    text = it,
                    color = colors.mutedForeground,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/*
 * Builds a chat message's footer (pin icon, edited label, time, and a delivery mark on the
 * sender's own messages) and a custom layout that puts this footer on the message text's last line
 * when there is room, or below the text when there is not. The text reports its layout result
 * through onTextLayout into a one-slot holder, and the measure policy reads that holder to find
 * where the last line ends. The footer is always placed at the bottom-right corner of the
 * resulting box.
 */
@Composable
private fun MessageMeta(
    message: Message,
    isMine: Boolean,
    isRead: Boolean,
    modifier: Modifier = Modifier,
    onPhoto: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    // Over a photo the footer is drawn in white, otherwise in the theme's muted foreground.
    val metaColor = if (onPhoto) Color.White else colors.mutedForeground
    Row(
        modifier = modifier.testTag("message-footer-${message.id}"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (message.isPinned) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_pin),
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = metaColor,
            )
        }
        if (message.isEdited) {
            Text(
                stringResource(R.string.chat_edited),
                color = metaColor,
                fontSize = 11.sp,
            )
        }
        val createdAt = message.createdAt
        // The time string is built again only when createdAt changes.
        val time = remember(createdAt) { shortTime(message.createdAt) }
        Text(
            time,
            color = metaColor,
            fontSize = 11.sp,
        )
        if (isMine) {
            // A null tint leaves DeliveryMark's own colour in place, and only photo footers force
            // white.
            DeliveryMark(
                message = message,
                isRead = isRead,
                tint = if (onPhoto) Color.White else null,
            )
        }
    }
}

@Composable
private fun TextWithMessageMeta(
    formatted: FormattedMessage,
    body: String,
    fontSize: TextUnit,
    message: Message,
    isMine: Boolean,
    isRead: Boolean,
    onOpen: (String) -> Unit,
    onMention: (String) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // A plain array is not Compose state, so writing the layout result into it during measurement
    // starts no recomposition, and remember keeps the same holder across recompositions.
    val measuredText = remember { arrayOfNulls<TextLayoutResult>(1) }
    // Places the meta row on the last text line when it fits, otherwise below the text.
    val policy = remember(measuredText) {
        MeasurePolicy { measurables, constraints ->
            val measureConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // The indices follow the order of the Layout content: 0 is the text and 1 is the
            // footer.
            val meta = measurables[1].measure(measureConstraints)
            val text = measurables[0].measure(measureConstraints)
            // This is filled by onTextLayout while the text is measured just above, so the !!
            // depends on measuring the text first.
            val result = measuredText[0]!!
            val lastLine = result.lineCount - 1
            // Example: a last line ending at 120.3px gives 121, and with 8dp = 16px at density 2
            // and a 60px footer, the sum is 197, which fits a 240px maximum.
            val lastLineWidth = ceil(
                kotlin.math.max(result.getLineLeft(lastLine), result.getLineRight(lastLine)),
            ).toInt()
            val spacingPx = 8.dp.roundToPx()
            val fitsOnLastLine = lastLineWidth + spacingPx + meta.width <= constraints.maxWidth
            // In the fitting case, a 230px-wide text block gives max(230, 197) = 230.
            val width = constraints.constrainWidth(
                kotlin.math.max(
                    text.width,
                    if (fitsOnLastLine) lastLineWidth + spacingPx + meta.width else meta.width,
                ),
            )
            val lineGapPx = 2.dp.roundToPx()
            val height = constraints.constrainHeight(
                if (fitsOnLastLine) {
                    kotlin.math.max(text.height, meta.height) + lineGapPx
                } else {
                    // When the footer does not fit, the two are stacked with a 3dp gap, and the
                    // box is at least as wide as the footer.
                    text.height + 3.dp.roundToPx() + meta.height
                },
            )
            layout(width, height) {
                text.placeRelative(0, 0)
                // Anchoring to the bottom-right corner puts the footer beside the last line when
                // it fits and below the text otherwise.
                meta.placeRelative(width - meta.width, height - meta.height)
            }
        }
    }

    Layout(
        content = {
            RichMessageText(
                text = body,
                modifier = Modifier.testTag("message-text-${message.id}"),
                fontSize = fontSize,
                color = colors.foreground,
                onOpen = onOpen,
                onMention = onMention,
                formatted = formatted,
                onTextLayout = remember(measuredText) { { result: TextLayoutResult -> measuredText[0] = result } },
            )
            MessageMeta(message, isMine, isRead)
        },
        modifier = Modifier,
        measurePolicy = policy,
    )
}

/*
 * Renders the media part of a chat message in Compose, choosing a layout from the media kind.
 * Images and videos load from the absolute form of the media URL, and the caller's callbacks
 * decide what a tap does. Selection mode changes tap handling for image and circle messages.
 */
// Draws a message's media: image, video, circle video, audio, or a generic file row.
@Composable
private fun MediaBody(
    media: MessagePreview.Media,
    messageId: String,
    onOpen: (String) -> Unit,
    selectionMode: Boolean = false,
    onSelectTap: () -> Unit = {},
    onLongPress: () -> Unit = {},
) {
    // Read once from the theme so the video backdrop, play icon and file row share the same
    // palette.
    val colors = WelveTecThemeTokens.colors
    // Any kind not matched below, including kinds added later, falls through to the generic file
    // row.
    when (media.kind) {
        // The width is capped at 252 dp and the height held between 120 and 320 dp. FillWidth
        // scales to the box width, so a 252 dp photo at 1:2 would want 504 dp but is held to 320.
        // In selection mode a tap goes to onSelectTap instead of opening. onOpen gets the raw
        // media.url, while the loader gets the absolute one. The message id in the test tag keeps
        // each photo unique for UI tests.
        MessagePreview.Kind.Image ->
            AsyncImage(
                model = WelveTecEndpoints.absolute(media.url),
                contentDescription = stringResource(R.string.preview_photo),
                modifier = Modifier
                    .widthIn(max = 252.dp)
                    .fillMaxWidth()
                    .heightIn(min = 120.dp, max = 320.dp)
                    .clip(WelveTecShapes.surface)
                    .testTag("message-photo-$messageId")
                    .combinedClickable(
                        onClick = {
                            if (selectionMode) onSelectTap() else onOpen(media.url)
                        },
                        onLongClick = onLongPress,
                    ),
                contentScale = ContentScale.FillWidth,
            )
        // A fixed 200 dp frame on the muted background, so the layout holds its size before the
        // thumbnail loads. The click handler calls onOpen with the raw URL.
        MessagePreview.Kind.Video ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(WelveTecShapes.surface)
                    .background(colors.muted)
                    .clickable { onOpen(media.url) },
                contentAlignment = Alignment.Center,
            ) {
                // Inside a Box, children draw in declaration order, so the thumbnail comes first
                // and the play icon is drawn above it.
                VideoThumbnail(WelveTecEndpoints.absolute(media.url), null, Modifier.fillMaxSize())
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_play),
                    contentDescription = stringResource(R.string.preview_video),
                    modifier = Modifier.size(46.dp),
                    tint = colors.foreground,
                )
            }
        // Passes enabled as the inverse of selectionMode and forwards both selection callbacks,
        // leaving tap handling to CircleVideoBody.
        MessagePreview.Kind.Circle ->
            CircleVideoBody(
                url = media.url,
                interactive = !selectionMode,
                onClick = onSelectTap,
                onLongClick = onLongPress,
            )
        // Gets neither selectionMode nor the tap callbacks, so selection mode has no effect here.
        MessagePreview.Kind.Audio ->
            VoiceNoteBody(url = media.url, seed = messageId)
        else ->
            Row(
                modifier = Modifier
                    .clip(WelveTecShapes.surface)
                    .background(colors.muted)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows only a generic localized label, with no file name or size taken from the
                // media.
                Text(
                    text = stringResource(R.string.preview_file),
                    fontSize = 14.sp,
                    color = colors.foreground,
                )
                Spacer(Modifier.width(6.dp))
            }
    }
}

/*
 * Builds the chat feed's day markers: separators inside the list and a date pill that floats while
 * scrolling. Message ISO timestamps become local dates in a given zone, are compared with the
 * neighbouring message to decide whether a day begins, and become a DayLabel holding either a
 * today/yesterday resource or formatted text. FloatingChatDate goes from layout info to a row
 * index, then a day, then a label, each held in remembered state so it recomposes only on change.
 */
/** Дата ISO-метки в часовом поясе [zone]; `null`, если метку не удалось разобрать. */
private fun localDate(
    iso: String,
    zone: ZoneId,
): LocalDate? = runCatching { Instant.parse(iso).atZone(zone).toLocalDate() }.getOrNull()

/**
 * Начинает ли сообщение с днём [date] новый день: да, если соседнего сообщения [previous] нет,
 * или если его день [previousDay] известен и отличается от [date].
 */
private fun startsDay(
    date: LocalDate,
    previous: Message?,
    previousDay: LocalDate?,
): Boolean = previous == null || previousDay != null && date != previousDay

/** «Сегодня» / «Вчера» / дата: без года, с годом — если год не текущий. */
private fun dayLabel(
    day: LocalDate,
    zone: ZoneId,
): DayLabel {
    // Today is taken in the same zone as the message dates, so both sides of each comparison use
    // one calendar.
    val today = LocalDate.now(zone)
    return when {
        day == today -> DayLabel(R.string.chat_day_today)
        // If today is Friday, a Thursday date gets the yesterday resource, and a Wednesday date
        // falls through to formatted text.
        day == today.minusDays(1) -> DayLabel(R.string.chat_day_yesterday)
        day.year == today.year -> DayLabel(text = day.format(DAY_LABEL_FORMAT))
        else -> DayLabel(text = day.format(DAY_LABEL_FORMAT_WITH_YEAR))
    }
}

/**
 * Плавающая дата над лентой: видна, только пока список прокручивают. Показывает день видимого
 * сообщения с наибольшим индексом, чья строка лежит не выше [headerClearancePx], если у этого
 * сообщения нет своего разделителя дня. Раскладку не задаёт — размещение диктует вызвавший блок.
 */
@Composable
internal fun FloatingChatDate(
    listState: LazyListState,
    messages: List<Message>,
    headerClearancePx: Float,
    messageDay: (String) -> LocalDate?,
    zone: ZoneId,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Индекс видимой строки под шапкой; null в покое или если под шапкой строк нет.
    val visibleRow = remember(listState, headerClearancePx) {
        // Readers are notified only when the index changes by equals, so scroll frames that keep
        // the same row trigger no downstream work.
        derivedStateOf(structuralEqualityPolicy()) {
            if (!listState.isScrollInProgress) return@derivedStateOf null
            // Rows above the clearance map to -1 and never win. For example, indices 3, 4, 5 at
            // offsets 500, 200, 20 with clearance 100 give 4. If every row is above the clearance,
            // the maximum is -1 and becomes null.
            listState.layoutInfo.visibleItemsInfo
                .maxOfOrNull { if (it.offset >= headerClearancePx) it.index else -1 }
                ?.takeIf { it >= 0 }
        }
    }
    // День этой строки — только если она не начинает день (иначе дату уже показывает разделитель).
    val date by remember(visibleRow, messages, messageDay) {
        derivedStateOf(structuralEqualityPolicy()) {
            val index = visibleRow.value ?: return@derivedStateOf null
            val message = messages.getOrNull(index) ?: return@derivedStateOf null
            val day = messageDay(message.createdAt) ?: return@derivedStateOf null
            // The message at index + 1 is treated as the earlier one. If there is none, startsDay
            // returns true and nothing floats.
            val previous = messages.getOrNull(index + 1)
            val previousDay = previous?.let { messageDay(it.createdAt) }
            // A neighbour from an earlier day means the row has its own separator, so the result
            // is null. A neighbour whose date can't be parsed makes startsDay false, so the day is
            // shown.
            if (!startsDay(day, previous, previousDay)) day else null
        }
    }
    val label = remember(date, zone) { date?.let { dayLabel(it, zone) } }
    AnimatedVisibility(
        visible = label != null && enabled,
        modifier = modifier,
        enter = fadeIn(WelveTecMotion.standardFade()),
        exit = fadeOut(WelveTecMotion.standardFade()),
    ) {
        label?.let { DayPill(it) }
    }
}

/**
 * Разделитель дня в ленте — плашка по центру строки. Подпись — та же, что у плавающей плашки.
 */
@Composable
private fun DaySeparator(
    day: DayLabel,
    modifier: Modifier = Modifier,
) {
    // Full width with centred arrangement keeps the pill in the middle of the row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        DayPill(day)
    }
}

/*
 * Renders two chat screen pieces in Compose: a glass-styled pill that labels a day, and a compact
 * clickable row showing a shared music track. The track row has artwork with a play icon, a title,
 * and an artist/duration line. Both read colours from WelveTecThemeTokens and shapes from
 * WelveTecShapes. Taps on the track row go to the caller's onPlay callback, and artwork loads
 * through Coil from an absolute URL built by WelveTecEndpoints.
 */
@Composable
private fun DayPill(day: DayLabel, modifier: Modifier = Modifier) {
    val c = WelveTecThemeTokens.colors
    // A string resource in day.res takes precedence, and day.text is used only when res is null.
    val label = day.res?.let { stringResource(it) } ?: day.text
    Text(
        text = label,
        modifier = modifier
            .liquidGlass(WelveTecShapes.inset, 26.dp)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = c.mutedForeground,
        fontSize = 12.sp,
    )
}

@Composable
private fun SharedTrackBody(shared: SharedMusic, onPlay: () -> Unit) {
    val c = WelveTecThemeTokens.colors
    // The row is capped at 260dp wide. It is clipped before clickable so the touch ripple stays
    // inside the rounded shape, and the padding comes after clickable so the padded edge is also
    // tappable.
    Row(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onPlay)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(WelveTecShapes.surface)
                .background(c.muted),
            contentAlignment = Alignment.Center,
        ) {
            val artworkUrl = shared.artworkUrl
            // A null or blank URL skips loading entirely, so the muted background shows behind the
            // icon.
            if (!artworkUrl.isNullOrBlank()) {
                AsyncImage(
                    model = WelveTecEndpoints.absolute(artworkUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The icon is declared after the image, so it is drawn on top of the artwork in the
            // centre of the Box.
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_play),
                contentDescription = stringResource(R.string.music_shared_label),
                tint = c.foreground,
            )
        }
        // weight(1f) gives the text column only the width left after the 46dp thumbnail and
        // spacing, so a long title ellipsizes instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = shared.title,
                color = c.foreground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Artist and duration (seconds shown as m:ss), skipping missing parts
            val sub = buildList {
                // A blank artist string counts as missing.
                shared.artist?.takeIf { it.isNotBlank() }?.let { add(it) }
                shared.duration?.let {
                    // Any fraction is dropped by toInt, then minutes and zero-padded seconds are
                    // derived; for example, 185 gives 185 / 60 = 3 and 185 % 60 = 5, so "3:05".
                    val s = it.toInt()
                    add("%d:%02d".format(s / 60, s % 60))
                }
            }.joinToString(" · ")
            // When both artist and duration are absent, sub is empty and this Text still takes up
            // its line.
            Text(
                text = sub,
                color = c.mutedForeground,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/*
 * Formats message timestamps and turns chat text into an annotated string where web links and
 * @mentions become clickable spans. Links from LINK_PATTERN are trimmed, vetted by safeHttpUrl and
 * opened via onOpen, while mentions are matched separately and passed to onMention as lowercased
 * logins.
 */
/**
 * Yields an empty string instead of throwing when the value is not an ISO instant.
 */
private fun shortTime(iso: String): String =
    runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).format(TIME_FORMAT) }.getOrDefault("")

fun linkedMessageText(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    onOpen: (String) -> Unit,
    onMention: (String) -> Unit = {},
): AnnotatedString = buildAnnotatedString {
    append(text)
    LINK_PATTERN.findAll(text).forEach { match ->
        // Trailing punctuation is left outside the link
        val value = match.value.trimEnd('.', ',', ';', '!', '?', ')', ']')
        // Rejected matches keep their text but get no link.
        val safeUrl = safeHttpUrl(value) ?: return@forEach
        val start = match.range.first
        val end = start + value.length
        addLink(
            LinkAnnotation.Url(
                url = safeUrl,
                styles = TextLinkStyles(SpanStyle(color, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)),
            ) { onOpen(safeUrl) },
            start,
            end,
        )
    }
    // A mention must start the text or follow whitespace, and the lookahead skips logins longer
    // than 32 characters.
    Regex("""(?<!\S)@([A-Za-z0-9_.]{2,32})(?![A-Za-z0-9_.])""").findAll(text).forEach { match ->
        val login = match.groupValues[1].lowercase(Locale.ROOT)
        addLink(
            LinkAnnotation.Clickable(
                tag = "mention:$login",
                styles = TextLinkStyles(SpanStyle(color, fontWeight = FontWeight.Medium)),
            ) { onMention(login) },
            match.range.first,
            match.range.last + 1,
        )
    }
}

/*
 * Renders a tappable card for one URL in a chat, showing a site label, title, description and an
 * optional thumbnail. A suspend loader runs once per URL inside produceState and fills the
 * preview, and the loading flag switches the card from placeholder texts to the loaded content or
 * to fallbacks. All state is keyed on url, so a new URL resets the preview, loading and image
 * failure together. Tapping anywhere passes the original url to onOpen.
 */
// Draws a link preview card and loads its preview in the background.
@Composable
fun LinkCard(
    url: String,
    loadPreview: suspend (String) -> LinkPreview?,
    onOpen: (String) -> Unit,
) {
    val themeExtendedColors = WelveTecThemeTokens.colors
    val host = remember(url) { Uri.parse(url).host.orEmpty().removePrefix("www.") }
    // Lets the producer call the newest loader without restarting the fetch when recomposition
    // passes a new lambda instance.
    val currentLoadPreview by rememberUpdatedState(loadPreview)
    var loading by remember(url) { mutableStateOf(true) }
    // Set by the image's error callback so the thumbnail space collapses after a failed image
    // load.
    var imageFailed by remember(url) { mutableStateOf(false) }
    val preview by produceState<LinkPreview?>(initialValue = null, key1 = url) {
        // Any failure other than cancellation leaves the preview empty.
        value = try {
            currentLoadPreview(url)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working when url changes or the card leaves
            // composition.
            throw e
        } catch (_: Exception) {
            null
        }
        // Cleared only after value is assigned, so the UI never sees loading finished while the
        // preview is still pending.
        loading = false
    }
    Column(
        modifier = Modifier
            .padding(top = 6.dp)
            .widthIn(max = 280.dp)
            .testTag("link-preview-card")
            .clip(WelveTecShapes.surface)
            .background(themeExtendedColors.foreground.copy(alpha = 0.06f))
            .clickable { onOpen(url) }
            .padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Space is kept during loading as a grey placeholder, and afterwards only for an image
            // URL that has not failed; e.g. a preview whose image is null shows no box, and the
            // text column takes the full width.
            val imageSpace = loading || (preview?.image != null && !imageFailed)
            if (imageSpace) {
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .clip(WelveTecShapes.inset)
                        .background(themeExtendedColors.foreground.copy(alpha = 0.1f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The image is requested only after loading ends, so the box stays a plain
                    // placeholder while the fetch is running.
                    if (!loading) {
                        val imageUrl = preview?.image
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("link-preview-image"),
                            contentScale = ContentScale.Crop,
                            onError = { imageFailed = true },
                        )
                    }
                }
            }
            // weight(1f) gives the texts the rest of the row after the 76dp box and the 10dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = preview?.siteName ?: host,
                    color = themeExtendedColors.mutedForeground,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // With no title, the loading string shows during the fetch and the open-link
                // string afterwards.
                Text(
                    text = preview?.title ?: stringResource(
                        if (loading) R.string.link_preview_loading else R.string.chat_open_link,
                    ),
                    color = themeExtendedColors.foreground,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The unavailable message appears only when the fetch finished with no preview; a
                // preview that has no description shows empty text.
                Text(
                    text = preview?.description
                        ?: if (!loading && preview == null) {
                            stringResource(R.string.link_preview_unavailable)
                        } else {
                            ""
                        },
                    color = themeExtendedColors.mutedForeground,
                    fontSize = 12.sp,
                    lineHeight = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/*
 * Draws the toolbar shown while chat messages are selected, and provides a pointer modifier for
 * the chat background. SelectionBar holds no state: the caller passes in the count, both
 * permission flags and every callback. The modifier's pointerInput block restarts whenever
 * onDismiss changes, and it runs dismissOnBlankTap for each gesture.
 */
/** Toolbar shown while messages are selected: close, count, copy and the optional forward / delete actions. */
@Composable
internal fun SelectionBar(
  count: Int,
  canDelete: Boolean,
  canForward: Boolean,
  onClose: () -> Unit,
  onCopy: () -> Unit,
  onForward: () -> Unit,
  onDelete: () -> Unit,
) {
  // The theme colours are read once and used for both the label colour and the delete button's
  // danger tint.
  val c = WelveTecThemeTokens.colors
  val shape = WelveTecShapes.surface
  // The children are placed in a fixed order: close, label, copy, then forward and delete when
  // allowed. This keeps the action buttons at the trailing edge.
  Row(
    modifier =
      Modifier
        .fillMaxWidth()
        .liquidGlass(shape)
        .padding(horizontal = 8.dp, vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    GlassIconButton(
      icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
      contentDescription = stringResource(R.string.settings_cancel),
      onClick = onClose,
    )
    // weight(1f) gives the label all the width the buttons leave over. A single ellipsized line
    // stops a long localized count from pushing the buttons off the bar.
    Text(
      text = stringResource(R.string.chat_selected_count, count),
      color = c.foreground,
      fontSize = 15.sp,
      fontWeight = FontWeight.Medium,
      modifier = Modifier.weight(1f).padding(start = 4.dp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // Copy is always shown, unlike forward and delete.
    GlassIconButton(
      icon = ImageVector.vectorResource(R.drawable.ic_mw_copy),
      contentDescription = stringResource(R.string.chat_copy),
      onClick = onCopy,
    )
    // When canForward is false, the button is left out entirely, so the bar shrinks instead of
    // showing a disabled button.
    if (canForward) {
      GlassIconButton(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_share2),
        contentDescription = stringResource(R.string.chat_forward),
        onClick = onForward,
      )
    }
    if (canDelete) {
      // Only delete takes the danger tint.
      GlassIconButton(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_trash2),
        contentDescription = stringResource(R.string.chat_delete),
        onClick = onDelete,
        tint = c.danger,
      )
    }
  }
}

/** Dismisses the composer when the user taps a blank area of the chat background. */
fun Modifier.dismissComposerOnBlankTap(onDismiss: () -> Unit): Modifier =
  pointerInput(onDismiss) { awaitEachGesture { awaitDismissOnBlankTap(onDismiss) } }

/** Тело экрана чата: заглушка для пустого чата либо список сообщений (новые снизу). */
@Composable
internal fun ChatScreenMessageList(
    dismissComposer: () -> Unit,
    contextBackdrop: Modifier,
    listWindowOrigin: MutableState<Offset>,
    measuredHeaderBottom: Dp,
    bottomFade: Dp,
    composerClearance: Dp,
    colors: WelveTecColors,
    focusedMessageId: String?,
    focusedFadeBounds: MutableState<Rect?>,
    pinClearance: Dp,
    tabsClearance: Dp,
    mediaClearance: Dp,
    listState: LazyListState,
    messagesNewestFirst: List<Message>,
    days: LruCache<String, LocalDate>,
    messageDay: (String) -> LocalDate,
    zone: ZoneId,
    state: State<ChatUiState>,
    group: Boolean,
    preferences: State<UserPrefs>,
    membersById: Map<String, User>,
    viewModel: ChatViewModel,
    onOpenProfile: (String) -> Unit,
    onOpenVoiceInvite: (String, String) -> Unit,
    clipboard: ClipboardManager,
    jumpTo: (String?) -> Unit,
    deleteAsk: MutableState<List<Message>?>,
    viewerUrl: MutableState<String?>,
    members: List<User>,
    stickerPreviewOpen: MutableState<Boolean>,
    selectedIds: SnapshotStateList<String>,
    highlightId: MutableState<String?>,
    menuMessageId: MutableState<String?>,
    headerBottomPx: MutableState<Int>,
    forwarding: MutableState<Message?>,
    menuPresentedId: MutableState<String?>,
) {
    // Emptiness is checked on the UI state, not on messagesNewestFirst. The placeholder keeps the
    // blank-tap dismiss and the backdrop so taps behave as they do on the list.
    if (state.value.messages.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize().dismissComposerOnBlankTap(dismissComposer).then(contextBackdrop),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.chat_empty), color = colors.mutedForeground)
        }
    } else {
        // Фон под затуханием краёв не нужен, когда под списком фото-обои или узор «aurora».
        val fadeColor =
            if (!(preferences.value.photoWallpaperEnabled && preferences.value.photoWallpaper != null ||
                    preferences.value.chatPattern && preferences.value.wallpaper == "aurora")
            ) colors.background else null
        // Границы сфокусированного сообщения в координатах списка.
        val focusedBounds: () -> Rect? =
            remember(focusedMessageId, focusedFadeBounds, listWindowOrigin) {
                {
                    // The bounds are stored in window coordinates. Subtracting the list's window
                    // origin moves them into list coordinates. For example, a top of 300px with a
                    // list origin y of 80px gives 220px.
                    if (focusedMessageId != null) {
                        focusedFadeBounds.value?.translate(-listWindowOrigin.value)
                    } else {
                        // With no focused message this yields null, even if stale bounds are still
                        // stored.
                        null
                    }
                }
            }
        // The window origin is refreshed on every layout pass. The focused-bounds lambda reads it
        // only when called, so it always sees the latest value.
        val listModifier =
            Modifier.fillMaxSize()
                .dismissComposerOnBlankTap(dismissComposer)
                .onGloballyPositioned { listWindowOrigin.value = it.localToWindow(Offset.Zero) }
                .chatEdgeFade(
                    measuredHeaderBottom + 8.dp,
                    bottomFade,
                    composerClearance,
                    fadeColor,
                    focusedBounds,
                )
        // Scrolling is locked while a message is focused or the sticker preview is open.
        val scrollEnabled = focusedMessageId == null && !stickerPreviewOpen.value
        // The larger of two values wins: the fixed header stack (62dp plus pin, tabs and media
        // clearances) or the measured header bottom plus the same 8dp gap used by the edge fade. A
        // header measured at 100dp gives at least 108dp.
        val topPadding =
            maxOf(
                islandTopPadding(62.dp + pinClearance + tabsClearance + mediaClearance),
                measuredHeaderBottom + 8.dp,
            )
        // With reverseLayout and a newest-first list, index 0, the newest message, is drawn at the
        // bottom.
        LazyColumn(
            modifier = listModifier,
            state = listState,
            contentPadding = PaddingValues(top = topPadding, bottom = composerClearance + 20.dp),
            reverseLayout = true,
            verticalArrangement =
                Arrangement.spacedBy(if (preferences.value.msgDensity == "dense") 0.dp else 2.dp),
            userScrollEnabled = scrollEnabled,
        ) {
            // Keys must be unique within the list, or LazyColumn throws. The local id takes
            // precedence, so a message that has one keeps the same key even after its server id is
            // set.
            itemsIndexed(
                messagesNewestFirst,
                key = { _, message -> message.localId ?: message.id },
            ) { index, message ->
                ChatMessageItem(
                    index,
                    message,
                    messagesNewestFirst,
                    days,
                    focusedMessageId,
                    messageDay,
                    zone,
                    contextBackdrop,
                    group,
                    membersById,
                    selectedIds,
                    viewModel,
                    onOpenProfile,
                    onOpenVoiceInvite,
                    clipboard,
                    jumpTo,
                    deleteAsk,
                    viewerUrl,
                    members,
                    focusedFadeBounds,
                    state.value,
                    preferences.value,
                    highlightId.value,
                    menuMessageId,
                    stickerPreviewOpen.value,
                    headerBottomPx.value,
                    forwarding,
                    menuPresentedId,
                )
            }
        }
    }
}

/*
 * Helpers for the chat screen that react to user actions by changing Compose state holders that
 * the caller passes in. The back handler and the three picker callbacks share the
 * search-navigation state. Each picker closes its own sheet, then jumps to a message id.
 */
/**
 * Подложка под контекстным меню: размытие и прозрачность.
 * При [hideWhenFocused] слой гаснет раньше: прозрачность ниже 0.45 даёт полностью скрытый слой.
 */
internal fun contextBackdrop(
    backdropBlur: State<Dp>,
    backdropAlpha: State<Float>,
    hideWhenFocused: Boolean = false,
): Modifier = Modifier.graphicsLayer {
    applyContextBlur(backdropBlur.value)
    val backdrop = backdropAlpha.value
    // With hideWhenFocused, alpha 0.45 maps to 0, 0.725 maps to 0.5 and 1 maps to 1, and results
    // outside 0..1 are clamped.
    alpha = if (hideWhenFocused) ((backdrop - 0.45f) / 0.55f).coerceIn(0f, 1f) else backdrop
}

/**
 * «Назад»: сперва закрывает меню сообщения, затем снимает выделение, затем выходит
 * из навигации поиска, иначе покидает чат.
 */
private fun handleChatBack(
    selectedIds: SnapshotStateList<String>,
    closeSearchNavigation: () -> Unit,
    viewModel: ChatViewModel,
    chatId: String,
    onBack: () -> Unit,
    menuMessageId: MutableState<String?>,
    searchSelection: MutableState<ChatSearchSelection?>
) {
    // Each press clears only the first open layer in this order, and viewModel.leave runs only
    // when none is open, before onBack.
    if (menuMessageId.value != null) {
        menuMessageId.value = null
    } else if (selectedIds.isNotEmpty()) {
        selectedIds.clear()
    } else if (searchSelection.value != null) {
        closeSearchNavigation()
    } else {
        viewModel.leave(chatId)
        onBack()
    }
}

/** Выбор результата поиска: запоминает выбор, закрывает шторку поиска и прыгает к сообщению. */
private fun onSearchResultPicked(
    jumpTo: (String) -> Unit,
    searchSelection: MutableState<ChatSearchSelection?>,
    searchOpen: MutableState<Boolean>,
    selection: ChatSearchSelection
) {
    searchSelection.value = selection
    searchOpen.value = false
    jumpTo(selection.messageId)
}

/**
 * Unlike onSearchResultPicked, this stores no search selection and calls closeSearchNavigation
 * before jumping.
 */
private fun onSharedPicked(
    closeSearchNavigation: () -> Unit,
    jumpTo: (String) -> Unit,
    sharedOpen: MutableState<Boolean>,
    id: String
) {
    sharedOpen.value = false
    closeSearchNavigation()
    jumpTo(id)
}

/**
 * Follows the same order as onSharedPicked: close the sheet, end search navigation, then jump.
 */
private fun onPinPicked(
    closeSearchNavigation: () -> Unit,
    jumpTo: (String) -> Unit,
    pinsOpen: MutableState<Boolean>,
    id: String
) {
    pinsOpen.value = false
    closeSearchNavigation()
    jumpTo(id)
}

/*
 * Builds the top of a chat screen as one vertical stack: header row, optional tabs, pinned-message
 * bar, connection status, failed-upload recovery row and upload notice, in that order. The flags
 * and nullable values passed in decide which pieces appear. ChatHeaderContent draws the header row
 * from the derived call flags and the callbacks. The overflow-menu state lives here, so the row
 * reads moreOpen and reports changes back through onMoreOpenChange.
 */
/**
 * Apart from the overflow flag, everything shown follows from the parameters, so callers change
 * the header by passing new values. onOpenPins is shared by the header row and the pinned bar's
 * list action.
 */
@Composable
fun ChatHeader(
    title: String,
    subtitle: String?,
    avatarSeed: String,
    avatarUrl: String?,
    avatarProfileColor: String?,
    isOnline: Boolean,
    pinned: Message?,
    pinnedTotal: Int,
    onJumpToPinned: (() -> Unit)? = null,
    offline: Boolean,
    reconnecting: Boolean,
    serverUnavailable: Boolean,
    uploading: Boolean,
    failedMediaName: String?,
    onRetryMedia: () -> Unit,
    onDiscardMedia: () -> Unit,
    onBack: () -> Unit,
    isGroup: Boolean,
    hasVoiceChannels: Boolean,
    hasDirectCalls: Boolean = true,
    onVoiceChannels: () -> Unit,
    onCall: () -> Unit,
    onVideoCall: () -> Unit,
    onSearch: (() -> Unit)? = null,
    onOpenShared: (() -> Unit)? = null,
    onOpenPins: (() -> Unit)? = null,
    onOpenAlerts: (() -> Unit)? = null,
    onOpenProfile: (() -> Unit)? = null,
    tabs: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val spacing = WelveTecThemeTokens.spacing
    // Group call actions need both isGroup and hasVoiceChannels; for example, isGroup = true with
    // hasVoiceChannels = false shows neither set of call actions.
    val showGroupCalls = isGroup && hasVoiceChannels
    // Both flags test isGroup in opposite ways, so at most one set of call actions is shown. A
    // one-to-one chat shows direct calls unless hasDirectCalls is passed as false.
    val showDirectCalls = !isGroup && hasDirectCalls
    // The row's tab action reuses onVoiceChannels, so opening tabs and opening voice channels
    // invoke the same callback.
    val openTabs = onVoiceChannels
    // Whether the header's overflow menu is expanded.
    var moreOpen by remember { mutableStateOf(false) }
    Column(
        modifier
            .fillMaxWidth()
            .padding(
                start = spacing.md,
                top = islandTopPadding(),
                end = spacing.md,
            ),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        // Main row (back · avatar · title · actions), laid out against the available width.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // moreOpen is passed down with a setter lambda, so the row never owns the flag.
            // Opening or closing the menu writes back to the remembered state and recomposes this
            // header.
            ChatHeaderContent(showDirectCalls = showDirectCalls, onOpenShared = onOpenShared, onOpenPins = onOpenPins, onOpenAlerts = onOpenAlerts, showGroupCalls = showGroupCalls, onSearch = onSearch, spacing = spacing, onOpenProfile = onOpenProfile, onBack = onBack, avatarSeed = avatarSeed, title = title, avatarUrl = avatarUrl, isOnline = isOnline, avatarProfileColor = avatarProfileColor, colors = colors, subtitle = subtitle, openTabs = openTabs, onCall = onCall, onVideoCall = onVideoCall, moreOpen = moreOpen, onMoreOpenChange = { moreOpen = it })
        }
        // Optional tab strip below the header row (tabs == null → nothing).
        tabs?.invoke()
        // Persistent pinned-message bar between the header and the messages.
        if (pinned != null) PinnedMessageBanner(message = pinned, count = pinnedTotal, onJump = onJumpToPinned, onOpenList = onOpenPins)
        // Connection feedback (offline / restoring realtime / server unavailable).
        ConnectionBanner(offline = offline, reconnecting = reconnecting, serverUnavailable = serverUnavailable, offlineDetail = R.string.connection_queued_messages)
        // Failed media upload: offer retry or discard.
        if (failedMediaName != null) Row(Modifier.fillMaxWidth().testTag("failed-media-recovery").background(color = colors.card.copy(alpha = 0.94f), shape = WelveTecShapes.surface).padding(start = spacing.md, end = spacing.xs), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name text only the width left after the two buttons. A single
            // ellipsized line keeps a long file name from pushing the buttons off the row.
            Text(text = stringResource(R.string.media_retry_title, failedMediaName), modifier = Modifier.weight(1f), color = colors.foreground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            TextButton(onClick = onRetryMedia) { Text(stringResource(R.string.action_retry)) }
            TextButton(onClick = onDiscardMedia) { Text(stringResource(R.string.action_discard)) }
        }
        // This notice does not depend on failedMediaName, so the recovery row and this notice can
        // both appear at once.
        if (uploading) Text(stringResource(R.string.media_uploading), Modifier.padding(horizontal = 16.dp), colors.mutedForeground, fontSize = 12.sp)
    }
}

/*
 * Builds the chat input bar as one composable that owns its transient state: which bottom panel is
 * open, the picked attachment, a single pending file slot, and voice recording progress. Sending,
 * recording and circle capture go out through caller callbacks, while the text itself comes in as
 * a StateFlow and goes back through onText. The panel flags and the keyboard are managed together,
 * so opening a panel hides the keyboard and focusing the field closes the panels. The panel area
 * sits under an AnimatedVisibility that keeps the last panel on screen while it collapses.
 */
/**
 * The message input bar: the picked attachment, the reply/edit banner, the text field with the
 * send or record controls, and the sticker and attachment panels below it.
 */
@Composable
fun Composer(
  state: ChatUiState,
  text: StateFlow<String>,
  onText: (String) -> Unit,
  onSend: () -> Unit,
  onCancel: () -> Unit,
  onSendFile: (File, String, MediaMarker) -> Unit,
  onOpenCircle: () -> Unit,
  library: List<MusicTrack>,
  onSendTrack: (MusicTrack) -> Unit,
  stickerPacks: List<StickerPack>,
  stickersLoading: Boolean,
  stickersError: Boolean,
  onStickerPreviewChanged: (Boolean) -> Unit,
  onLoadStickers: () -> Unit,
  onSendSticker: (StickerItem, StickerPack) -> Unit,
  modifier: Modifier = Modifier,
  dismissRequest: Int = 0,
  mentionMembers: List<User> = emptyList(),
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  var attachOpen by remember { mutableStateOf(false) }
  var stickersOpen by remember { mutableStateOf(false) }
  var attachment by remember { mutableStateOf<AttachmentSelection?>(null) }
  var preparing by remember { mutableStateOf(false) }
  // A one-element array inside remember gives a mutable holder that survives recomposition, and
  // writing to it never triggers a recomposition the way a state object would.
  val pendingFile = remember { arrayOfNulls<File>(1) }
  // Runs only when the composer leaves composition and deletes any file still held in the slot, so
  // nothing lingers once the screen is gone.
  DisposableEffect(Unit) { onDispose { pendingFile[0]?.delete(); pendingFile[0] = null } }
  val motion = LocalMotionEnabled.current
  val colors = WelveTecThemeTokens.colors

  // Replaces the picked attachment, dropping any file prepared for the previous one.
  fun selectAttachment(selection: AttachmentSelection?) {
    // While an attachment is being prepared the selection is frozen, so the running send cannot
    // have its attachment swapped or its file deleted under it.
    if (preparing) return
    pendingFile[0]?.delete()
    pendingFile[0] = null
    attachment = selection
  }

  // The panel that should be open — drives the animation; null while none is.
  val activePanel = when {
    // Stickers wins if both flags are ever true at once, so at most one panel is chosen for
    // display.
    stickersOpen -> PANEL_STICKERS
    attachOpen -> PANEL_ATTACHMENTS
    else -> null
  }
  // The last panel that was open, kept past closing so AnimatedVisibility
  // has something to render while it shrinks back out.
  val retainedPanel = remember { mutableStateOf<String?>(null) }
  // Recorded after each composition in which a panel is open.
  SideEffect { if (activePanel != null) retainedPanel.value = activePanel }
  val keyboard = LocalSoftwareKeyboardController.current
  val focusManager = LocalFocusManager.current
  val inputFocus = remember { FocusRequester() }

  fun closePickers() {
    attachOpen = false
    stickersOpen = false
  }

  fun hideKeyboard() {
    focusManager.clearFocus()
    keyboard?.hide()
  }

  // Closes the panels before requesting focus, so the keyboard and a panel never occupy the bottom
  // of the screen together.
  fun showKeyboard() {
    closePickers()
    inputFocus.requestFocus()
    keyboard?.show()
  }

  // Keyed on the counter, this reruns each time the caller passes a new value. The default 0 is
  // skipped, so the first composition does not dismiss anything, and passing the same number again
  // has no effect.
  LaunchedEffect(dismissRequest) {
    if (dismissRequest > 0) {
      closePickers()
      hideKeyboard()
    }
  }
  val recorder = rememberVoiceRecorder()
  var recording by remember { mutableStateOf(false) }
  var elapsed by remember { mutableLongStateOf(0L) }
  val levels = remember { mutableStateListOf<Float>() }
  val askMicrophone =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
      if (allowed) {
        // Recording starts only when recorder.begin() reports success, so a failed start leaves
        // the input row in place.
        if (recorder.start()) recording = true
      } else {
        Toast.makeText(context, R.string.voice_permission, Toast.LENGTH_SHORT).show()
      }
    }
  // Both camera and microphone are requested, but only the camera grant decides whether the circle
  // opens.
  val askCamera =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
      if (grants[Manifest.permission.CAMERA] == true) {
        onOpenCircle()
      } else {
        Toast.makeText(context, R.string.circle_permission, Toast.LENGTH_LONG).show()
      }
    }
  // Restarts whenever recording changes and returns at once when it turns false. While recording,
  // it samples the amplitude every 70 ms and keeps the newest 160 samples, a window of about 11.2
  // s (160 × 70 ms). elapsed is measured from the wall clock at loop start, so the first tick sets
  // it back to near 0 for a new recording.
  LaunchedEffect(recording) {
    if (!recording) return@LaunchedEffect
    levels.clear()
    val start = System.currentTimeMillis()
    while (recording) {
      elapsed = System.currentTimeMillis() - start
      levels.add(recorder.amplitude())
      if (levels.size > 160) levels.removeAt(0)
      delay(70)
    }
  }

  // Panels are closed only on the already-granted path. After a permission prompt, the launcher
  // callback starts the recorder without touching the panels.
  fun beginVoice() {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      attachOpen = false
      stickersOpen = false
      if (recorder.start()) recording = true
    } else {
      askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
    }
  }

  fun beginCircle() {
    if (
      ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    ) {
      attachOpen = false
      stickersOpen = false
      onOpenCircle()
    } else {
      askCamera.launch(
        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
      )
    }
  }

  // With no attachment this is a plain text send through onSend. Otherwise preparing is raised
  // before the coroutine starts, so repeated taps and selectAttachment are ignored until the
  // attempt ends. Sends are also refused while state.uploading is true.
  fun sendAttachment() {
    if (preparing || state.uploading) return
    when (val selection = attachment) {
      null -> onSend()
      else -> {
        preparing = true
        scope.launch {
          val resolved = prepareAttachment(context, selection)
          // Turns a failed preparation into a toast message. Unreadable uses a music-specific
          // message only when the selection was a track.
          val failureResource =
            when (resolved) {
              Prepared.TooLarge -> R.string.chat_toolarge
              Prepared.Unreadable ->
                when (selection) {
                  is AttachmentSelection.Track -> R.string.music_toast_failed
                  else -> R.string.file_toast_failed
                }
              is Prepared.File -> null
            }
          // On failure the attachment stays selected and the panels stay as they are, so the user
          // can retry or cancel.
          if (failureResource != null) {
            Toast.makeText(context, failureResource, Toast.LENGTH_SHORT).show()
            preparing = false
            return@launch
          }
          // The cast holds because every non-file outcome returned above.
          when (val prepared = resolved as Prepared.File) {
            is Prepared.FileBytes -> {
              onSendFile(prepared.file, prepared.mime, prepared.kind)
              // The slot is cleared without deleting, because the file has just been passed to
              // onSendFile.
              pendingFile[0] = null
              attachment = null
            }
            is Prepared.Shared -> {
              // A shared track is sent by reference, so any prepared file is no longer needed and
              // is deleted.
              onSendTrack(prepared.track)
              pendingFile[0]?.delete()
              pendingFile[0] = null
              attachment = null
            }
          }
          // Reached only on success: it unlocks the composer and closes whichever panel was open.
          preparing = false
          attachOpen = false
          stickersOpen = false
        }
      }
    }
  }

  Column(
    modifier =
      modifier
        .fillMaxWidth()
        .imePadding()
        .navigationBarsPadding()
        .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    attachment?.let { selection ->
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .liquidGlass(WelveTecShapes.surface)
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("composer-attachment"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A media name is resolved once per uri, and a null lookup becomes an empty string. A
        // blank name of any kind falls back to the attach_title text below.
        val name =
          when (selection) {
            is AttachmentSelection.Track -> selection.track.title
            is AttachmentSelection.Media ->
              remember(selection.uri) { MediaFiles.displayName(context, selection.uri) } ?: ""
            is AttachmentSelection.Capture -> stringResource(R.string.picker_photo)
          }
        Icon(
          ImageVector.vectorResource(R.drawable.ic_mw_paperclip),
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = colors.mutedForeground,
        )
        Text(
          name.ifBlank { stringResource(R.string.attach_title) },
          modifier = Modifier.weight(1f),
          color = colors.foreground,
          fontSize = 13.sp,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // While preparing, the spinner replaces the cancel button, so the selection cannot be
        // dropped mid-send.
        if (preparing) {
          CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = colors.brand,
            strokeWidth = 2.dp,
          )
        } else {
          GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
            contentDescription = stringResource(R.string.chat_cancel),
            onClick = { selectAttachment(null) },
          )
        }
      }
    }
    // Shown for both edit and reply. The label and the preview text come from the message held by
    // the current Composing state.
    if (state.composing !is Composing.New) {
      Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
          Text(
            stringResource(
              if (state.composing is Composing.Edit) R.string.chat_editing
              else R.string.chat_replying_to
            ),
            color = colors.mutedForeground,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          )
          // The New branch cannot be reached inside this block, but it keeps the when complete and
          // yields a null target.
          val target =
            when (val composing = state.composing) {
              is Composing.Edit -> composing.message
              is Composing.Reply -> composing.to
              Composing.New -> null
            }
          val label = MessagePreview.label(target)
          val text =
            when (label) {
              is MessagePreview.Label.Res -> stringResource(label.id)
              is MessagePreview.Label.Text -> label.value
            }
          Text(
            text,
            color = colors.foreground,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
          )
        }
        GlassIconButton(
          icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
          contentDescription = stringResource(R.string.chat_cancel),
          onClick = onCancel,
        )
      }
    }
    // The recording bar replaces the whole input row. On send, a null result from
    // recorder.finish() sends nothing, but recording is stopped in either case.
    if (recording) {
      VoiceRecordingBar(
        amplitudes = levels.toList(),
        elapsedMillis = elapsed,
        onDiscard = {
          recorder.discard()
          recording = false
        },
        onSend = {
          recorder.stop()?.let { file ->
            onSendFile(file, "audio/mp4", MediaMarker.Voice)
          }
          recording = false
        },
      )
    } else {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Frosted circle behind the attachment button.
        Box(
          modifier =
            Modifier.liquidGlass(CircleShape, 26.dp)
              .size(WelveTecThemeTokens.spacing.iconButton),
          contentAlignment = Alignment.Center,
        ) {
          // Acts as a toggle. If the attachment panel is open, tapping returns to the keyboard and
          // closes both panels; otherwise it hides the keyboard and switches from stickers to
          // attachments.
          GlassIconButton(ImageVector.vectorResource(R.drawable.ic_mw_paperclip), stringResource(R.string.attach_title), {
            if (attachOpen) { showKeyboard() }
            else { hideKeyboard(); stickersOpen = false; attachOpen = true }
          })
        }
        // Tells the field that some panel is open, whichever one it is.
        val attachmentOpen = stickersOpen || attachOpen
        ComposerTextField(
          text = text,
          onValueChange = onText,
          onStickers = {
            if (stickersOpen) {
              showKeyboard()
            } else {
              hideKeyboard()
              selectAttachment(null)
              attachOpen = false
              stickersOpen = true
              onLoadStickers()
            }
          },
          modifier = Modifier.weight(1f),
          pickerOpen = attachmentOpen,
          inputFocus = inputFocus,
          onFocusInput = ::closePickers,
          mentionMembers = mentionMembers,
        )
        // The flow is reduced to a blank or non-blank boolean that only emits on change, so typing
        // does not recompose this row on every keystroke. It is rebuilt only if a different flow
        // is passed in, and the initial value is read from the flow's current value so the button
        // is right on the first frame.
        val hasText by
          remember(text) { text.map { it.isNotBlank() }.distinctUntilChanged() }
            .collectAsStateWithLifecycle(initialValue = text.value.isNotBlank())
        // Send appears when there is text or an attachment; otherwise the mic button offers voice
        // messages and, through onStartVideo, the circle capture.
        if (hasText || attachment != null) {
          GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_send),
            contentDescription = stringResource(R.string.chat_send),
            onClick = ::sendAttachment,
            enabled = !preparing && !state.uploading,
            prominent = true,
            iconSize = 22.dp,
          )
        } else {
          MicButton(
            onVoice = { beginVoice() },
            onCircle = { beginCircle() },
          )
        }
      }
    }
    // AnimatedVisibility so closing a panel retracts it; `activePanel` drives open/close and
    // `retainedPanel` keeps the last panel rendered through the exit animation.
    AnimatedVisibility(
      visible = activePanel != null,
      enter =
        expandVertically(
          animationSpec = if (motion) tween(ANIMATION_PANEL_EXPAND_MS, easing = FastOutSlowInEasing) else snap(),
          expandFrom = Alignment.Bottom,
        ) +
          fadeIn(
            animationSpec = if (motion) tween(ANIMATION_PANEL_FADE_MS) else snap(),
          ),
      exit =
        shrinkVertically(
          animationSpec = if (motion) tween(ANIMATION_PANEL_COLLAPSE_MS, easing = FastOutSlowInEasing) else snap(),
          shrinkTowards = Alignment.Bottom,
        ) +
          fadeOut(
            animationSpec = if (motion) tween(ANIMATION_PANEL_EXIT_FADE_MS) else snap(),
          ),
    ) {
      // During the exit animation activePanel is already null, so the retained key keeps the
      // closing panel drawn until it has collapsed.
      when (activePanel ?: retainedPanel.value) {
        // Emoji are appended to the end of the current text through onText, not inserted at the
        // cursor.
        PANEL_STICKERS ->
          StickerEmojiPanel(
            packs = stickerPacks,
            loading = stickersLoading,
            error = stickersError,
            onRetry = onLoadStickers,
            onDismiss = { stickersOpen = false },
            onSticker = onSendSticker,
            onEmoji = { onText(text.value + it) },
            onPreviewChanged = onStickerPreviewChanged,
          )
        else ->
          AttachmentPicker(
            library = library,
            onClose = { attachOpen = false },
            selected = attachment,
            onPick = ::selectAttachment,
          )
      }
    }
  }
}

// Keys of the panel shown under the composer.
private const val PANEL_STICKERS = "stickers"
/**
 * Compared by value in the when that picks the panel; any other value falls through to the
 * attachment picker.
 */
private const val PANEL_ATTACHMENTS = "attachments"

// Open and close timings of the composer's panel.
private const val ANIMATION_PANEL_EXPAND_MS = 280
/**
 * Opening takes 280 ms to expand and 200 ms to fade in, while closing is shorter at 240 ms and 160
 * ms. When motion is disabled, all four timings are replaced by snap.
 */
private const val ANIMATION_PANEL_FADE_MS = 200
private const val ANIMATION_PANEL_COLLAPSE_MS = 240
private const val ANIMATION_PANEL_EXIT_FADE_MS = 160

/*
 * Private helpers for a chat screen's message composer that read and write Compose state holders
 * owned by the caller, so all panel, attachment, upload and recording flags live in one place. The
 * attach and sticker panels are kept apart from the keyboard: showing the keyboard closes both
 * panels, and opening stickers hides the keyboard. A chosen attachment is stored through
 * selectAttachment, and sendAttachment later turns it into a file or track for the send callbacks.
 * Voice and circle recording check runtime permissions first and otherwise start a permission
 * launcher; the microphone result comes back through onMicrophonePermissionResult. The one-element
 * pendingFile array mirrors the current camera capture file alongside the state.
 */
private fun isAttachOpen(attachOpen: MutableState<Boolean>): Boolean = attachOpen.value

private fun setAttachOpen(attachOpen: MutableState<Boolean>, open: Boolean) {
    attachOpen.value = open
}

private fun isStickersOpen(stickersOpen: MutableState<Boolean>): Boolean = stickersOpen.value

private fun setStickersOpen(stickersOpen: MutableState<Boolean>, open: Boolean) {
    stickersOpen.value = open
}

private fun getAttachment(attachment: MutableState<AttachmentSelection?>): AttachmentSelection? = attachment.value

private fun setAttachment(attachment: MutableState<AttachmentSelection?>, selection: AttachmentSelection?) {
    attachment.value = selection
}

private fun isPreparing(preparing: MutableState<Boolean>): Boolean = preparing.value

private fun setPreparing(preparing: MutableState<Boolean>, value: Boolean) {
    preparing.value = value
}

// A replaced camera capture is no longer needed, so its file is deleted.
private fun selectAttachment(
    pendingFile: Array<File?>,
    preparing: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>,
    selected: AttachmentSelection?,
) {
    // Changes are ignored while a send is preparing, so the attachment being sent cannot be
    // swapped and its capture file cannot be deleted mid-send.
    if (isPreparing(preparing)) return
    val previous = (getAttachment(attachment) as? AttachmentSelection.Capture)?.file
    val next = (selected as? AttachmentSelection.Capture)?.file
    // For example, choosing the same capture file again keeps it, while replacing capture A with a
    // media item, a track or null deletes A; with no previous capture nothing is deleted.
    if (previous != next) previous?.delete()
    // Only capture selections leave a file here; media, track or null selections store null.
    pendingFile[0] = next
    setAttachment(attachment, selected)
}

private fun getRetainedPanel(retainedPanel: MutableState<String?>): String? = retainedPanel.value

private fun setRetainedPanel(retainedPanel: MutableState<String?>, value: String?) {
    retainedPanel.value = value
}

private fun closePickers(attachOpen: MutableState<Boolean>, stickersOpen: MutableState<Boolean>) {
    setAttachOpen(attachOpen, false)
    setStickersOpen(stickersOpen, false)
}

private fun showKeyboard(
    inputFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>,
) {
    // The panels close first so that a panel and the keyboard are never both open.
    closePickers(attachOpen, stickersOpen)
    inputFocus.requestFocus()
    keyboard?.show()
}

private fun hideKeyboard(focusManager: FocusManager, keyboard: SoftwareKeyboardController?) {
    // With force = true, focus is cleared even when the focused element would otherwise keep it.
    focusManager.clearFocus(force = true)
    keyboard?.hide()
}

private fun isRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun getElapsed(elapsed: MutableLongState): Long = elapsed.longValue

private fun setElapsed(elapsed: MutableLongState, value: Long) {
    elapsed.longValue = value
}

private fun sendAttachment(
    state: ChatUiState,
    onSend: () -> Unit,
    scope: CoroutineScope,
    preparingAttachment: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>,
    context: Context,
    onSendFile: (File, String, MediaMarker) -> Unit,
    onSendTrack: (MusicTrack) -> Unit,
    pendingFile: Array<File?>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>
) {
    // A tap is ignored while an attachment is preparing or state.uploading is true, which stops a
    // double tap from sending twice. With no attachment selected, the plain onSend callback runs
    // instead.
    if (!isPreparing(preparingAttachment) && !state.uploading) {
        val selected = getAttachment(attachment)
        if (selected == null) {
            onSend()
            return
        }
        scope.launch {
            // The finally block resets this flag on every exit, including the early return after a
            // failed copy and any exception.
            setPreparing(preparingAttachment, true)
            try {
                when (selected) {
                    is AttachmentSelection.Media -> {
                        // A picked media URI is copied into a cache file. If that fails, a toast
                        // is shown and the cleanup below is skipped, so the selection and the open
                        // panels stay as they were for another try.
                        val file = MediaFiles.copyToCache(context, selected.uri)
                        if (file == null) {
                            Toast.makeText(context, R.string.media_upload_failed, Toast.LENGTH_LONG).show()
                            return@launch
                        }
                        onSendFile(file, MediaFiles.mimeOf(context, selected.uri) ?: "application/octet-stream", MediaMarker.None)
                    }
                    is AttachmentSelection.Capture -> onSendFile(selected.file, "image/jpeg", MediaMarker.None)
                    is AttachmentSelection.Track -> onSendTrack(selected.track)
                }
                // Cleanup runs only after a send callback has returned. pendingFile is cleared
                // without deleting the file because the file now belongs to onSendFile.
                pendingFile[0] = null
                setAttachment(attachment, null)
                closePickers(attachOpen, stickersOpen)
            } finally {
                setPreparing(preparingAttachment, false)
            }
        }
    }
}

/**
 * Handles the microphone permission launcher's result the same way as the granted branch of
 * beginVoice. The recording flag is set only when recorder.start() reports success.
 */
private fun onMicrophonePermissionResult(
    recorder: VoiceRecorder,
    context: Context,
    recording: MutableState<Boolean>,
    granted: Boolean
) {
    if (granted) {
        if (recorder.start()) {
            recording.value = true
        }
    } else {
        Toast.makeText(context, R.string.voice_permission, Toast.LENGTH_LONG).show()
    }
}

private fun beginVoice(
    context: Context,
    recorder: VoiceRecorder,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>,
    recording: MutableState<Boolean>
) {
    closePickers(attachOpen, stickersOpen)
    val isMicAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    if (isMicAllowed) {
        if (recorder.start()) {
            recording.value = true
        }
    } else {
        // Recording does not start here; it starts in onMicrophonePermissionResult once the user
        // answers.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

}

private fun beginCircle(
    context: Context,
    onOpenCircle: () -> Unit,
    cameraPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>
) {
    closePickers(attachOpen, stickersOpen)
    val camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Both camera and microphone must already be granted. If either one is missing, both
    // permissions are requested together.
    if (camera && mic) onOpenCircle() else cameraPermission.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
}

private fun discardRecording(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>
){
    // The flag is cleared before the recorder is touched, so the UI leaves recording mode even if
    // discard fails.
    recording.value = false
    recorder.discard()
}

private fun stopAndSendVoice(
    voiceRecorder: VoiceRecorder,
    onSend: (File, String, MediaMarker) -> Unit,
    recording: MutableState<Boolean>,
){
    recording.value = false
    // If stop() returns null, nothing is sent, but recording has already been set to false. A
    // returned file is sent as audio/mp4 with the Voice marker.
    voiceRecorder.stop()?.let {
        onSend(it, "audio/mp4", MediaMarker.Voice)
    }

}

private fun toggleStickers(
    onLoadStickers: () -> Unit,
    stickersOpen: MutableState<Boolean>,
    attachOpen: MutableState<Boolean>,
    inputFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    pendingFile: Array<File?>,
    preparing: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>
){
    // If either panel is open, the tap switches back to the keyboard. Otherwise the keyboard is
    // hidden and the sticker panel opens in place of the attach panel.
    if (stickersOpen.value || attachOpen.value) {
        showKeyboard(inputFocus, keyboard, attachOpen, stickersOpen)
    } else {
        hideKeyboard(focusManager, keyboard)
        // Clearing the selection deletes a pending capture file, unless a send is preparing, in
        // which case the selection stays.
        selectAttachment(pendingFile, preparing, attachment, null)
        attachOpen.value = false
        stickersOpen.value = true
        onLoadStickers()
    }
}

private fun readHasText(hasText: State<Boolean>): Boolean {
    return hasText.value
}

/*
 * Renders one chat message row with its bubble, sender line, reactions, swipe-to-reply gesture and
 * a long-press context menu that lifts the bubble into focus. The message text is unwrapped from a
 * forward wrapper first, then checked for card payloads (voice invite, contact, sticker, note,
 * music), media, or formatted text, in that order of precedence. Opening the menu starts a loop:
 * the bubble measures its window bounds, the menu reports its content height and popup bounds back
 * through callbacks, and those values drive an animated scale and translation of the bubble and
 * avatar. Closing plays the animation back to zero before the menu state is cleared, so the
 * focused layout stays composed until the bubble is back in place.
 */
@Composable
fun Bubble(
    message: Message,
    preferences: UserPrefs,
    isMine: Boolean,
    sender: User?,
    showSender: Boolean,
    onOpenContact: (String) -> Unit,
    onOpenVoiceChannels: (String, String) -> Unit,
    isRead: Boolean,
    highlighted: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onStartSelect: () -> Unit,
    selfId: String,
    menuOpen: Boolean,
    dimmed: Boolean,
    onMenuOpen: () -> Unit,
    onMenuDismiss: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onJumpToQuote: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onReact: (String) -> Unit,
    onRetry: () -> Unit,
    onRecover: () -> Unit,
    onOpenMedia: (String) -> Unit,
    onPlayMusic: (SharedMusic) -> Unit,
    groupSender: Boolean = showSender,
    showAvatar: Boolean = showSender,
    onFocusVisibilityChanged: (Boolean) -> Unit = {},
    focusViewportTop: Int = 0,
    loadLinkPreview: suspend (String) -> LinkPreview? = { null },
    onMention: (String) -> Unit = {},
    reactionUsers: List<User> = emptyList(),
    onFocusBounds: (IntRect) -> Unit = {},
) {
    val tokens = WelveTecThemeTokens
    val colors = tokens.colors
    val configuration = LocalConfiguration.current
    // Bubbles are capped at 82% of the screen width; a 400dp-wide screen gives a 328dp limit for
    // the bubble and the reaction row.
    val maxBubble = (configuration.screenWidthDp * 0.82f).dp
    // Window-space rectangle of the bubble box, refreshed when the menu opens and on every layout
    // while it stays open; the focus geometry and the menu both work from it.
    var anchorBounds by remember { mutableStateOf(IntRect.Zero) }
    // Screen position of the window's origin, passed to the menu so it can map window coordinates
    // onto the screen.
    var mainOffset by remember { mutableStateOf(Offset.Zero) }
    // Bounds reported by the context menu popup window; when known they are
    // intersected with the insets-derived viewport below.
    var focusPopupBounds by remember { mutableStateOf<IntRect?>(null) }
    // Holds the bubble's latest layout coordinates, written on every global positioning pass, so
    // openMenu can measure without waiting for a new layout.
    val menuAnchor = remember { MessageAnchor() }

    // Window-space bounds of the bubble and the main window's screen origin,
    // used to place the context menu.
    fun measureAnchor(coordinates: LayoutCoordinates) {
        anchorBounds = coordinates.boundsInWindow().roundToIntRect()
        // Screen position minus window position gives the window's own screen origin; for example
        // (40, 300) on screen and (40, 240) in the window yields an offset of (0, 60).
        mainOffset = coordinates.positionOnScreen() - coordinates.positionInWindow()
    }

    fun openMenu() {
        // Bounds are taken before onMenuOpen so the first focused frame already has the bubble's
        // current position; detached coordinates are skipped and the previous bounds stay in use.
        menuAnchor.coordinates?.takeIf { it.isAttached }?.let { measureAnchor(it) }
        onMenuOpen()
    }

    val uriHandler = LocalUriHandler.current
    // Opens only http(s) links and well-formed mailto: addresses; failures to open are ignored.
    val openUri: (String) -> Unit = remember(uriHandler) {
        { url ->
            val destination = safeHttpUrl(url)
                ?: url.takeIf {
                    // A mailto: link opens only when what follows the prefix matches the platform
                    // e-mail pattern; other schemes that safeHttpUrl rejects are dropped without
                    // any feedback.
                    it.startsWith("mailto:") &&
                        Patterns.EMAIL_ADDRESS.matcher(it.removePrefix("mailto:")).matches()
                }
            if (destination != null) {
                // runCatching swallows any exception from the handler, such as no app being able
                // to open the address.
                runCatching { uriHandler.openUri(destination) }
            }
        }
    }
    val textScale = preferences.chatTextScale
    // chatTextScale acts as a percentage of a 15sp base: 100 gives 15sp, 120 gives 18sp, 80 gives
    // 12sp.
    val messageFontSize = (15f * textScale / 100f).sp
    // For a forwarded message the inner body replaces the content, so cards, media and text below
    // are recognised inside the forward wrapper too.
    val forwarded = remember(message.content) { ForwardCodec.body(message.content) }
    val displayBody = forwarded ?: message.content
    val media = remember(message.content, message.attachments) { MessagePreview.media(message) }
    val voiceInvite = remember(displayBody) { MessageCards.voiceInvite(displayBody) }
    val contact = remember(displayBody) { MessageCards.contact(displayBody) }
    val sticker = remember(displayBody) { MessageCards.sticker(displayBody) }
    val note = remember(displayBody) { MessageCards.note(displayBody) }
    // Marks bodies carrying a card prefix; such bodies skip text parsing, cannot be edited, and
    // fall back to a generic label if their card parser returns null.
    val structured = remember(displayBody) {
        listOf("mw:contact:", "mw:sticker:", "mw:music:", "mw:note:", "mw:cardnote", "mw:voiceinvite:")
            .any(displayBody::startsWith)
    }
    // Formatting is parsed only for plain text; media and card bodies leave parsedText null, which
    // also turns off link previews and the inline timestamp.
    val parsedText = if (media == null && !structured) {
        remember(displayBody) { MessageFormatting.parse(displayBody) }
    } else {
        null
    }
    val previewLink = remember(parsedText) { parsedText?.let(MessageFormatting::previewLink) }
    // When true, the text composable draws the time and delivery marks inside its own flow;
    // otherwise MessageMeta is placed under the content below.
    val ownMetaFlow = parsedText != null && previewLink == null && displayBody.isNotBlank()
    val failed = message.delivery == DeliveryState.Failed
    // The message text in a dialog where any part of it can be selected ("Select text" in the menu).
    var selectingText by remember { mutableStateOf(false) }
    if (selectingText && parsedText != null) SelectTextDialog(parsedText.text) { selectingText = false }
    // Bare cards (stickers, and circle media without caption that are not forwarded) get no bubble
    // background, no width cap and almost no padding.
    val bareCard = sticker != null || (
        media?.kind == MessagePreview.Kind.Circle &&
            media.caption.isEmpty() &&
            forwarded == null
        )
    // Media with no caption, no quoted reply and no forward header counts as photo-only and gets
    // tight padding.
    val photoOnly = media != null &&
        media.caption.isEmpty() &&
        message.replyTo == null &&
        forwarded == null
    // Only images among photo-only media get the overlaid delivery stamp and lose the bubble
    // background entirely.
    val photoOverlay = photoOnly && media?.kind == MessagePreview.Kind.Image
    // The pointer-input coroutine outlives recompositions, so it reads onReply through this state
    // to call the latest callback without restarting the gesture detector.
    val latestOnReply = rememberUpdatedState(onReply)
    val motionEnabled = LocalMotionEnabled.current
    // Stays true after menuOpen turns false until the focus animation has returned to zero,
    // keeping the focused layout composed while it animates back.
    var menuDisplayed by remember { mutableStateOf(false) }
    // Height of the menu content as measured by the menu; zero means not yet measured and keeps
    // the focus animation at rest.
    var menuContentHeight by remember { mutableStateOf(0) }
    // Drives everything focus-related: z-order, geometry, measuring, and whether the menu is
    // composed.
    val interactionMenuOpen = menuOpen || menuDisplayed
    val density = LocalDensity.current
    // True while the menu is opening with the keyboard still shown and nothing measured yet.
    val openMotionPending = menuOpen && menuContentHeight == 0 &&
        WindowInsets.ime.getBottom(density) > WindowInsets.navigationBars.getBottom(density)
    val latestFocusChanged = rememberUpdatedState(onFocusVisibilityChanged)
    val focusProgress = if (interactionMenuOpen) {
        // The target reaches 1 only after the menu reports a positive height, so the bubble does
        // not move before the menu's size is known; closing sets it back to 0.
        val focusProgressTarget = if (menuOpen && menuContentHeight > 0) 1f else 0f
        val focusProgressState = animateFloatAsState(
            targetValue = focusProgressTarget,
            animationSpec = messageContextMotion(motionEnabled, menuOpen),
            label = "messageFocus",
        )
        // Keyed on menuOpen and on whether the progress sits at zero, so it reruns when the menu
        // opens and when the closing animation lands at rest; only then is the displayed flag, the
        // measured height and the popup bounds reset.
        LaunchedEffect(menuOpen, focusProgressState.value == 0f) {
            when {
                menuOpen -> menuDisplayed = true
                focusProgressState.value == 0f -> {
                    menuDisplayed = false
                    menuContentHeight = 0
                    focusPopupBounds = null
                }
            }
        }
        // Reports true when the focused branch enters composition and false when it leaves, which
        // happens only after the close animation has finished and menuDisplayed is cleared.
        DisposableEffect(Unit) {
            latestFocusChanged.value(true)
            onDispose { latestFocusChanged.value(false) }
        }
        focusProgressState.value
    } else {
        0f
    }
    // Clamped to 0..1 because the animation spec may overshoot; the clamped value scales the
    // geometry and fades the reactions.
    val clampedFocusProgress = focusProgress.coerceIn(0f, 1f)
    val focusViewport = if (interactionMenuOpen) {
        val view = LocalView.current
        val layoutDirection = LocalLayoutDirection.current
        val safe = WindowInsets.safeDrawing
        // The top edge is whichever is lower, the safe-drawing inset or the caller's
        // focusViewportTop. For a 1080×2400 view with insets top 100, bottom 150 and
        // focusViewportTop 250 the viewport is (0, 250, 1080, 2250).
        val viewportTop = maxOf(safe.getTop(density), focusViewportTop)
        val left = safe.getLeft(density, layoutDirection)
        // Right and bottom are kept at least one pixel past left and top so the rectangle never
        // has zero or negative size.
        var systemViewport = IntRect(
            left = left,
            top = viewportTop,
            right = (view.width - safe.getRight(density, layoutDirection)).coerceAtLeast(left + 1),
            bottom = (view.height - safe.getBottom(density)).coerceAtLeast(viewportTop + 1),
        )
        // Keep the viewport inside the popup window's reported bounds when they overlap.
        val reported = focusPopupBounds
        if (reported != null) {
            val intersected = systemViewport.intersect(reported)
            // An empty intersection is ignored and the insets-based viewport is kept.
            if (intersected.width > 0 && intersected.height > 0) systemViewport = intersected
        }
        systemViewport
    } else {
        IntRect.Zero
    }
    val contextGap = if (interactionMenuOpen) {
        // The gap between bubble and menu is capped at one twelfth of the viewport height; a
        // 2000px viewport allows at most 166px.
        with(density) { MessageContextGap.roundToPx() }
            .coerceAtMost(focusViewport.height / 12)
    } else {
        0
    }
    val reactionRowHeight = if (interactionMenuOpen) {
        // The reaction row may take at most a quarter of the viewport height, and the cap is kept
        // at least 1px even for a tiny viewport.
        with(density) { MessageContextReactionHeight.roundToPx() }
            .coerceAtMost((focusViewport.height / 4).coerceAtLeast(1))
    } else {
        0
    }
    // Height is passed as at least 1 so the geometry never sees a zero height before the menu has
    // measured.
    val focusGeometry = if (interactionMenuOpen) messageFocusGeometry(
        anchorBounds,
        focusViewport,
        menuContentHeight.coerceAtLeast(1),
        reactionRowHeight,
        contextGap,
    ) else null
    // Each transform is blended from rest toward its target by the progress: a target scale of 0.9
    // at progress 0.5 gives 0.95, and a target shift of -300px gives -150px.
    val focusScale = 1f + ((focusGeometry?.scale ?: 1f) - 1f) * clampedFocusProgress
    val focusY = (focusGeometry?.translationY ?: 0f) * clampedFocusProgress
    val focusX = (focusGeometry?.translationX ?: 0f) * clampedFocusProgress
    val focusedSource = if (interactionMenuOpen) {
        // Where the bubble appears after the current scale and shift; the menu is placed against
        // this and the caller receives it through onFocusBounds.
        focusedMessageBounds(anchorBounds, focusScale, focusY, focusX)
    } else {
        IntRect.Zero
    }
    if (interactionMenuOpen) {
        // Runs after every successful composition while focused, so the caller always receives
        // bounds matching the frame being drawn.
        SideEffect {
            // The avatar column left of a grouped bubble belongs to the focused area.
            val avatarWidth = if (groupSender) with(density) { (38.dp * focusScale).roundToPx() } else 0
            onFocusBounds(focusedSource.copy(left = focusedSource.left - avatarWidth))
        }
    }
    // Swipe-to-reply: dragging the bubble sideways past the threshold and
    // releasing triggers a reply; the bubble then slides back.
    var swipeX by remember { mutableFloatStateOf(0f) }
    var swiping by remember { mutableStateOf(false) }
    // At density 3 the threshold is 168px and the drag is clamped at 228px in either direction.
    val replyThresholdPx = with(density) { 56.dp.toPx() }
    val replyMaxPx = with(density) { 76.dp.toPx() }
    // Snaps while the finger is down so the bubble follows the drag exactly, and uses the standard
    // motion spring on release to slide back; with motion disabled it always snaps.
    val swipeOffset by animateFloatAsState(
        targetValue = swipeX,
        animationSpec = if (swiping || !motionEnabled) snap() else WelveTecMotion.standard(),
        label = "replySwipe",
    )
    // Dimmed rows, such as the other messages while one is focused, fade to 40% opacity.
    val contentAlpha by animateFloatAsState(
        targetValue = if (dimmed) 0.4f else 1f,
        animationSpec = messageContextMotion(motionEnabled, dimmed),
        label = "bubbleDim",
    )
    // Blur is applied only on the Blur glass tier; other tiers get only the alpha dimming.
    val contentBlur by animateDpAsState(
        targetValue = if (dimmed && tokens.glassTier == GlassTier.Blur) 8.dp else 0.dp,
        animationSpec = messageContextMotion(motionEnabled, dimmed),
        label = "bubbleBlur",
    )
    // Raised in z-order while focused so the scaled bubble and its menu draw over neighbouring
    // rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .zIndex(if (interactionMenuOpen) 2f else 0f),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("message-swipe-${message.id}")
                    .pointerInput(selectionMode, interactionMenuOpen, dimmed, replyThresholdPx) {
                        // Returning early installs no detector, so horizontal drags pass through
                        // to other handlers.
                        if (selectionMode || interactionMenuOpen || dimmed) return@pointerInput
                        detectHorizontalDragGestures(
                            onDragStart = { swiping = true },
                            onDragEnd = {
                                if (abs(swipeX) >= replyThresholdPx) latestOnReply.value()
                                swiping = false
                                swipeX = 0f
                            },
                            onDragCancel = {
                                swiping = false
                                swipeX = 0f
                            },
                        ) { change, delta ->
                            change.consume()
                            swipeX = (swipeX + delta).coerceIn(-replyMaxPx, replyMaxPx)
                        }
                    }
                    .zIndex(if (interactionMenuOpen) 2f else 0f)
                    .graphicsLayer {
                        // The focused row itself is never blurred, even when the dim flag is also
                        // set.
                        applyContextBlur(if (interactionMenuOpen) 0.dp else contentBlur)
                        translationX = swipeOffset
                        alpha = contentAlpha
                    }
                    .background(
                        if (isSelected) colors.accent.copy(alpha = 0.28f) else Color.Transparent,
                    )
                    .padding(horizontal = 12.dp, vertical = 1.dp),
                horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                // groupSender reserves the avatar column for every message in a grouped run so
                // bubbles stay aligned.
                if (groupSender) {
                    // Grouped runs keep a fixed avatar column; the avatar itself is
                    // drawn only where showAvatar is set.
                    Box(
                        modifier = Modifier
                            .width(38.dp)
                            .then(
                                if (interactionMenuOpen) {
                                    // The avatar column gets the same scale and shift as the
                                    // bubble so both move as one block.
                                    Modifier.graphicsLayer {
                                        scaleX = focusScale
                                        scaleY = focusScale
                                        translationY = focusY
                                        translationX = focusX
                                        // Pivot at the bubble's bottom-end corner so the avatar
                                        // follows the bubble's focus scaling.
                                        transformOrigin = TransformOrigin(
                                            if (size.width > 0f) (size.width + anchorBounds.width) / size.width else 1f,
                                            1f,
                                        )
                                    }
                                } else {
                                    Modifier
                                },
                            ),
                    ) {
                        if (showAvatar) {
                            Avatar(
                                message.senderId,
                                sender?.bestName.orEmpty(),
                                Modifier
                                    .testTag("message-avatar-${message.id}")
                                    .then(
                                        if (sender != null) {
                                            // The avatar opens the sender's profile only when the
                                            // sender is known; otherwise it is not clickable.
                                            Modifier.clickable { onOpenContact(sender.id) }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                sender?.avatarUrl,
                                30.dp,
                                profileColor = sender?.profileColor,
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .widthIn(max = maxBubble)
                        .onGloballyPositioned { coordinates ->
                            menuAnchor.coordinates = coordinates
                            // Keeps the anchor current while focused, for example when the list
                            // scrolls or the keyboard moves the layout.
                            if (interactionMenuOpen) measureAnchor(coordinates)
                        },
                ) {
                    Column(
                        modifier = (
                            if (interactionMenuOpen) {
                                Modifier.graphicsLayer {
                                    scaleX = focusScale
                                    scaleY = focusScale
                                    translationY = focusY
                                    translationX = focusX
                                    // The bubble scales around its bottom-end corner, so the time
                                    // stamp corner stays the fixed point of the zoom.
                                    transformOrigin = TransformOrigin(1f, 1f)
                                }
                            } else {
                                Modifier
                            }
                            ).testTag("message-focus-source-${message.id}"),
                    ) {
                        if (showSender) {
                            // A blank display name counts as missing and shows the localized
                            // unknown-sender label.
                            val senderName = sender?.bestName?.takeIf { it.isNotBlank() }
                            Text(
                                text = senderName ?: stringResource(R.string.chat_unknown_sender),
                                modifier = Modifier
                                    .testTag("message-sender-${message.id}")
                                    .padding(start = 4.dp, bottom = 3.dp)
                                    .then(
                                        if (sender != null) {
                                            Modifier.clickable { onOpenContact(sender.id) }
                                        } else {
                                            Modifier
                                        },
                                    ),
                                color = colors.foreground,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Box {
                            Column(
                                modifier = Modifier
                                    .then(if (!bareCard) Modifier.widthIn(max = maxBubble) else Modifier)
                                    .testTag("message-bubble-${message.id}")
                                    .clip(WelveTecShapes.surface)
                                    .then(
                                        if (!bareCard && !photoOverlay) {
                                            Modifier.background(
                                                when {
                                                    // A highlighted message takes the accent tint over
                                                    // its normal outgoing or incoming colour.
                                                    highlighted -> colors.accent.copy(alpha = 0.30f)
                                                    isMine -> colors.bubbleOut
                                                    else -> colors.bubbleIn
                                                },
                                            )
                                        } else {
                                            Modifier
                                        },
                                    )
                                    .combinedClickable(
                                        onLongClick = { if (selectionMode) onToggleSelect() else openMenu() },
                                        onClick = {
                                            if (selectionMode) {
                                                onToggleSelect()
                                            } else if (failed) {
                                                onRetry()
                                            }
                                        },
                                    )
                                    .padding(
                                        horizontal = when {
                                            // Padding follows the same precedence as the
                                            // background: an overlaid photo gets 0 on both axes,
                                            // bare cards 0 horizontal and 2 vertical, other
                                            // photo-only media 3, and text bubbles 12 by 8.
                                            bareCard || photoOverlay -> 0.dp
                                            photoOnly -> 3.dp
                                            else -> 12.dp
                                        },
                                        vertical = when {
                                            photoOverlay -> 0.dp
                                            bareCard -> 2.dp
                                            photoOnly -> 3.dp
                                            else -> 8.dp
                                        },
                                    ),
                            ) {
                                val replyRef = message.replyTo
                                if (replyRef != null) {
                                    // The quoted message is shown as a two-line preview; tapping
                                    // it calls onJumpToQuote.
                                    Column(
                                        modifier = Modifier
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.muted)
                                            .clickable { onJumpToQuote() }
                                            .padding(horizontal = 8.dp, vertical = 5.dp),
                                    ) {
                                        val label = MessagePreview.label(replyRef)
                                        Text(
                                            text = when (label) {
                                                is MessagePreview.Label.Res -> stringResource(label.id)
                                                is MessagePreview.Label.Text -> label.value
                                            },
                                            color = colors.mutedForeground,
                                            fontSize = 12.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                    Spacer(Modifier.height(4.dp))
                                }
                                // Forwarded messages show a small header above the unwrapped body.
                                if (forwarded != null) {
                                    Text(
                                        text = stringResource(R.string.chat_forwarded),
                                        color = colors.mutedForeground,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.padding(bottom = 3.dp),
                                    )
                                }
                                // Parsed inside the bubble column; a null result lets the when
                                // below move on to media and text.
                                val music = remember(displayBody) { SharedMusicCodec.parse(displayBody) }
                                when {
                                    // Branches are tried in order, so a body recognised as a voice
                                    // invite never reaches the contact, sticker or music checks.
                                    voiceInvite != null -> Row(
                                        modifier = Modifier
                                            .widthIn(min = 210.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .clickable {
                                                // Tapping an invite opens the voice channel list of
                                                // the given group and channel.
                                                onOpenVoiceChannels(voiceInvite.chatId, voiceInvite.channelId)
                                            }
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Icon(
                                            imageVector = ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                                            contentDescription = null,
                                            modifier = Modifier.size(26.dp),
                                            tint = colors.brand,
                                        )
                                        Column {
                                            Text(
                                                text = stringResource(R.string.chat_voice_invite),
                                                color = colors.mutedForeground,
                                                fontSize = 11.sp,
                                            )
                                            Text(
                                                text = voiceInvite.channelName,
                                                color = colors.foreground,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            // The group line is omitted when the invite has no
                                            // group name or a blank one.
                                            voiceInvite.groupName?.takeIf(String::isNotBlank)?.let {
                                                Text(
                                                    text = it,
                                                    color = colors.mutedForeground,
                                                    fontSize = 12.sp,
                                                )
                                            }
                                            Text(
                                                text = stringResource(R.string.chat_voice_channels),
                                                color = colors.brand,
                                                fontSize = 12.sp,
                                                modifier = Modifier.padding(top = 5.dp),
                                            )
                                        }
                                    }
                                    contact != null -> Row(
                                        modifier = Modifier
                                            .widthIn(min = 200.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .clickable { onOpenContact(contact.userId) }
                                            .padding(12.dp),
                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A contact with a blank display name falls back to its
                                        // username for the title and the avatar.
                                        val name = contact.displayName.ifBlank { contact.username }
                                        Avatar(contact.userId, name, size = 44.dp)
                                        Column {
                                            Text(
                                                text = name,
                                                color = colors.foreground,
                                                fontSize = 15.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                            if (contact.username.isNotBlank()) {
                                                Text("@${contact.username}", color = colors.mutedForeground, fontSize = 12.sp)
                                            }
                                            Text(stringResource(R.string.preview_contact), color = colors.brand, fontSize = 11.sp)
                                        }
                                    }
                                    // Relative sticker paths are made absolute against the service
                                    // endpoints before loading.
                                    sticker != null -> AsyncImage(
                                        model = WelveTecEndpoints.absolute(sticker.url),
                                        contentDescription = sticker.emoji ?: stringResource(R.string.preview_sticker),
                                        modifier = Modifier
                                            .size(when (preferences.stickerSize) {
                                                "small" -> 96.dp
                                                "large" -> 176.dp
                                                else -> 136.dp
                                            })
                                            .combinedClickable(
                                                onLongClick = { if (selectionMode) onToggleSelect() else openMenu() },
                                                onClick = { if (selectionMode) onToggleSelect() },
                                            ),
                                        contentScale = ContentScale.Fit,
                                    )
                                    note != null -> Column(
                                        modifier = Modifier
                                            .widthIn(min = 190.dp)
                                            .clip(WelveTecShapes.surface)
                                            .background(colors.glassFill)
                                            .padding(12.dp),
                                    ) {
                                        Text(stringResource(R.string.preview_note), color = colors.brand, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                        // Note text follows the user's chat text scale, unlike the
                                        // fixed-size labels around it.
                                        Text(note, color = colors.foreground, fontSize = messageFontSize, modifier = Modifier.padding(top = 6.dp))
                                    }
                                    // A music card plays through onPlayMusic with the parsed
                                    // track.
                                    music != null -> SharedTrackBody(music, { onPlayMusic(music) })
                                    media != null -> {
                                        Box {
                                            // The local id is preferred so an outgoing message
                                            // keeps the same media key before and after the server
                                            // assigns its id.
                                            MediaBody(
                                                media,
                                                message.localId ?: message.id,
                                                onOpenMedia,
                                                selectionMode,
                                                onToggleSelect,
                                                { if (selectionMode) onToggleSelect() else openMenu() },
                                            )
                                            // For image-only messages the time and delivery marks
                                            // sit on a dark translucent glass chip in the photo's
                                            // corner instead of below it.
                                            if (photoOverlay) {
                                                // Delivery stamp drawn over the photo.
                                                MessageMeta(
                                                    message,
                                                    isMine,
                                                    isRead,
                                                    Modifier
                                                        .align(Alignment.BottomEnd)
                                                        .padding(6.dp)
                                                        .testTag("photo-metadata-${message.id}")
                                                        .liquidGlass(WelveTecShapes.inset, 16.dp)
                                                        .background(
                                                            Color.Black.copy(alpha = 0.58f),
                                                            WelveTecShapes.inset,
                                                        )
                                                        .padding(horizontal = 7.dp, vertical = 3.dp),
                                                    true,
                                                )
                                            }
                                        }
                                        // A caption is rendered as rich text under the media, with
                                        // links and mentions active.
                                        if (media.caption.isNotEmpty()) {
                                            RichMessageText(
                                                text = media.caption,
                                                modifier = Modifier.padding(top = 6.dp),
                                                fontSize = messageFontSize,
                                                color = colors.foreground,
                                                onOpen = openUri,
                                                onMention = onMention,
                                            )
                                        }
                                    }
                                    // Reached only when a body has a card prefix but its parser
                                    // returned null; it shows a generic localized label. Both note
                                    // prefixes fall to the else case.
                                    structured -> Text(
                                        text = stringResource(
                                            when {
                                                displayBody.startsWith("mw:contact:") -> R.string.preview_contact
                                                displayBody.startsWith("mw:sticker:") -> R.string.preview_sticker
                                                displayBody.startsWith("mw:music:") -> R.string.preview_music
                                                displayBody.startsWith("mw:voiceinvite:") -> R.string.chat_voice_invite
                                                else -> R.string.preview_note
                                            },
                                        ),
                                        color = colors.mutedForeground,
                                        fontSize = messageFontSize,
                                    )
                                    displayBody.isNotBlank() -> {
                                        // With bigEmoji on, an emoji-only message is drawn at 40sp
                                        // instead of the scaled message size.
                                        val size = if (
                                            preferences.bigEmoji && isEmojiMessage(displayBody)
                                        ) {
                                            40.sp
                                        } else {
                                            messageFontSize
                                        }
                                        if (ownMetaFlow) {
                                            TextWithMessageMeta(
                                                parsedText
                                                    ?: throw IllegalStateException("Required value was null."),
                                                displayBody,
                                                size,
                                                message,
                                                isMine,
                                                isRead,
                                                openUri,
                                                onMention,
                                            )
                                        } else {
                                            // Passing the already-parsed text avoids parsing the
                                            // body a second time.
                                            RichMessageText(
                                                text = displayBody,
                                                fontSize = size,
                                                color = colors.foreground,
                                                onOpen = openUri,
                                                onMention = onMention,
                                                formatted = parsedText,
                                            )
                                        }
                                        // A link card is added only when the parsed text yields a
                                        // preview link; its data is fetched through
                                        // loadLinkPreview.
                                        previewLink?.let {
                                            LinkCard(it, loadLinkPreview, openUri)
                                        }
                                    }
                                }
                                // Meta goes below the content unless the text drew it inline or it
                                // is already overlaid on the photo.
                                if (!ownMetaFlow && !photoOverlay) {
                                    MessageMeta(
                                        message,
                                        isMine,
                                        isRead,
                                        Modifier
                                            .align(Alignment.End)
                                            .padding(
                                                top = 6.dp,
                                                end = if (photoOnly) 5.dp else 0.dp,
                                                bottom = if (photoOnly) 3.dp else 0.dp,
                                            ),
                                    )
                                }
                            }
                            // The menu stays composed through the closing animation because
                            // interactionMenuOpen outlives menuOpen.
                            if (interactionMenuOpen && !openMotionPending) {
                                val actions = buildList {
                                    // Reply, copy, select and pin or unpin are always offered; the
                                    // rest depend on the message.
                                    add(MessageContextAction(R.string.chat_reply, R.drawable.ic_mw_reply, onClick = onReply))
                                    if (MessageCards.canForward(message.content)) {
                                        add(MessageContextAction(R.string.chat_forward, R.drawable.ic_mw_share2, onClick = onForward))
                                    }
                                    // Editing is limited to the user's own plain-text messages;
                                    // media and card bodies cannot be edited.
                                    if (isMine && media == null && !structured) {
                                        add(MessageContextAction(R.string.chat_edit, R.drawable.ic_mw_pencil, onClick = onEdit))
                                    }
                                    add(MessageContextAction(R.string.chat_copy, R.drawable.ic_mw_copy, onClick = onCopy))
                                    if (parsedText != null && displayBody.isNotBlank()) {
                                        add(MessageContextAction(R.string.chat_select_text, onClick = { selectingText = true }))
                                    }
                                    add(MessageContextAction(R.string.chat_select, R.drawable.ic_mw_check, onClick = onStartSelect))
                                    add(
                                        if (message.isPinned) {
                                            MessageContextAction(R.string.chat_unpin, R.drawable.ic_mw_pin_off, onClick = onPin)
                                        } else {
                                            MessageContextAction(R.string.chat_pin, R.drawable.ic_mw_pin, onClick = onPin)
                                        },
                                    )
                                    // Failed messages get both a retry and a restore action.
                                    if (failed) {
                                        add(MessageContextAction(R.string.chat_retry, onClick = onRetry))
                                        add(MessageContextAction(R.string.chat_restore, onClick = onRecover))
                                    }
                                    // Delete appears only once the message is in the Sent state,
                                    // with the extra true flag on that action.
                                    if (message.delivery == DeliveryState.Sent) {
                                        add(MessageContextAction(R.string.chat_delete, R.drawable.ic_mw_trash2, true, onDelete))
                                    }
                                }
                                // Reactions already placed by the current user; with an empty
                                // selfId the set is always empty.
                                val ownReactions = remember(message.reactions, selfId) {
                                    message.reactions
                                        .filter { selfId.isNotEmpty() && it.userId == selfId }
                                        .map { it.emoji }
                                        .toSet()
                                }
                                // The two lambdas feed the menu's measured popup bounds and
                                // content height back into this composable, which then refines the
                                // viewport and lets the focus animation start.
                                MessageContextMenu(
                                    isMine,
                                    focusedSource,
                                    anchorBounds.height,
                                    focusViewport,
                                    mainOffset,
                                    { bounds: IntRect -> focusPopupBounds = bounds },
                                    clampedFocusProgress,
                                    menuOpen,
                                    reactionRowHeight,
                                    contextGap,
                                    menuContentHeight,
                                    { height: Int -> menuContentHeight = height },
                                    ownReactions,
                                    actions,
                                    onReact,
                                    onMenuDismiss,
                                )
                            }
                        }
                    }
                }
            }
            // The reply hint appears once the bubble has moved more than a pixel, on the side the
            // drag uncovered: a rightward drag shows it at the start.
            if (abs(swipeOffset) > 1f) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.ic_mw_reply),
                    contentDescription = null,
                    modifier = Modifier
                        .align(if (swipeOffset > 0f) Alignment.CenterStart else Alignment.CenterEnd)
                        .padding(horizontal = 12.dp)
                        .size(24.dp)
                        .graphicsLayer {
                            // The icon grows and fades in with the drag: at density 3, an offset
                            // of 84px against the 168px threshold gives half opacity and half
                            // scale, reaching full size at the threshold.
                            val fraction = (abs(swipeOffset) / replyThresholdPx).coerceIn(0f, 1f)
                            alpha = fraction
                            scaleX = fraction
                            scaleY = fraction
                        },
                    tint = colors.primary,
                )
            }
        }
        // Reactions are interactive only when the row is not focused, dimmed or in selection mode.
        MessageReactions(
            message.id,
            message.reactions,
            selfId,
            reactionUsers,
            onReact,
            !interactionMenuOpen && !dimmed && !selectionMode,
            Modifier
                .align(if (isMine) Alignment.End else Alignment.Start)
                .padding(start = if (groupSender) 50.dp else 12.dp, end = 12.dp)
                .widthIn(max = maxBubble)
                .graphicsLayer {
                    applyContextBlur(if (interactionMenuOpen) 0.dp else contentBlur)
                    // While focused the reaction row fades out as the bubble lifts, leaving the
                    // menu's own reaction row in view; otherwise it follows the dimming alpha.
                    alpha = if (interactionMenuOpen) 1f - clampedFocusProgress else contentAlpha
                },
        )
    }
}

/*
 * Supports the chat screen by classifying call-notice messages, deciding whether neighbouring
 * messages group together, and driving the message-bubble context menu and its focus effects.
 * Compose state holders are passed around explicitly and read or written through thin helper
 * functions. The bubble bounds and main-window origin form shared state: measureBubbleAnchor
 * writes them and applyFocusTransform reads the bounds. openBubbleMenu measures before it calls
 * onMenuOpen, so the menu sees the current position. The graphics-layer helpers then apply scale,
 * translation, blur and alpha for the focused and unfocused bubbles.
 */
/**
 * Leading whitespace is dropped before the prefix check, so content starting with spaces still
 * counts as a call notice. The match is case-sensitive.
 */
internal fun Message.isCallNotice(): Boolean =
    content.trimStart().startsWith("mw:call:")

/**
 * True when the neighbour falls on the same day, has the same sender,
 * and neither side is a call notice.
 */
fun sameSenderCluster(
    message: Message,
    neighbour: Message?,
    dayOf: (String) -> LocalDate? = { localDate(it, ZoneId.systemDefault()) },
): Boolean =
    neighbour != null &&
        message.senderId == neighbour.senderId &&
        !message.isCallNotice() &&
        !neighbour.isCallNotice() &&
        dayOf(message.createdAt).let { date -> date != null && date == dayOf(neighbour.createdAt) }

/**
 * Each of these accessors only goes through value. When one runs inside composition or a
 * graphicsLayer block, that read subscribes the caller to later changes of the state.
 */
private fun readBubbleBounds(bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>): IntRect {
    return bubbleBoundsDelegate.value
}

private fun writeBubbleBounds(bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>, rect: IntRect) {
    bubbleBoundsDelegate.value = rect
}

private fun readMainWindowOrigin(mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>): androidx.compose.ui.geometry.Offset {
    return mainWindowOriginDelegate.value
}

private fun writeMainWindowOrigin(
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    origin: androidx.compose.ui.geometry.Offset,
) {
    mainWindowOriginDelegate.value = origin
}

private fun readPopupBounds(popupBoundsDelegate: androidx.compose.runtime.MutableState<IntRect?>): IntRect? {
    return popupBoundsDelegate.value
}

private fun writePopupBounds(popupBoundsDelegate: androidx.compose.runtime.MutableState<IntRect?>, rect: IntRect?) {
    popupBoundsDelegate.value = rect
}

/**
 * Does nothing if the node is detached. The window origin is the bubble's top-left in window
 * coordinates. Screen position minus that origin gives where the window itself sits on screen. For
 * example, an origin of (10.4, 200.6) and a size of 100x50 are stored as IntRect(10, 201, 110,
 * 251).
 */
private fun measureBubbleAnchor(
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
    coordinates: LayoutCoordinates,
) {
    if (!coordinates.isAttached) return
    val windowOrigin = coordinates.localToWindow(androidx.compose.ui.geometry.Offset.Zero)
    writeMainWindowOrigin(
        mainWindowOriginDelegate,
        coordinates.localToScreen(androidx.compose.ui.geometry.Offset.Zero) - windowOrigin,
    )
    val size = coordinates.size
    writeBubbleBounds(
        bubbleBoundsDelegate,
        IntRect(
            left = windowOrigin.x.roundToInt(),
            top = windowOrigin.y.roundToInt(),
            right = (windowOrigin.x + size.width).roundToInt(),
            bottom = (windowOrigin.y + size.height).roundToInt(),
        ),
    )
}

/**
 * When the anchor has no coordinates, the menu still opens but uses whatever bounds were stored
 * earlier.
 */
private fun openBubbleMenu(
    anchor: MessageAnchor,
    onMenuOpen: () -> Unit,
    mainWindowOriginDelegate: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
) {
    anchor.coordinates?.let { measureBubbleAnchor(mainWindowOriginDelegate, bubbleBoundsDelegate, it) }
    onMenuOpen()
}

private fun readCurrentReply(currentReplyDelegate: androidx.compose.runtime.State<() -> Unit>): () -> Unit {
    return currentReplyDelegate.value
}

private fun readMenuDisplayed(menuDisplayedDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return menuDisplayedDelegate.value
}

private fun writeMenuDisplayed(menuDisplayedDelegate: androidx.compose.runtime.MutableState<Boolean>, boolean: Boolean) {
    menuDisplayedDelegate.value = boolean
}

private fun readMenuHeightPx(menuHeightPxDelegate: androidx.compose.runtime.MutableState<Int>): Int {
    return menuHeightPxDelegate.value
}

private fun writeMenuHeightPx(menuHeightPxDelegate: androidx.compose.runtime.MutableState<Int>, int: Int) {
    menuHeightPxDelegate.value = int
}

internal fun readCurrentFocusCallback(currentFocusCallbackDelegate: androidx.compose.runtime.State<(Boolean) -> Unit>): (Boolean) -> Unit {
    return currentFocusCallbackDelegate.value
}

private fun readProgress(progressDelegate: androidx.compose.runtime.State<Float>): Float {
    return progressDelegate.value
}

/**
 * Grows the focused rectangle by the outset on every side. For group senders it also extends the
 * left edge by a reserve that shrinks with focusScale. At density 2 with focusScale 0.5, the
 * outset is 4px and the reserve is 38px, so the left edge moves 42px outward.
 */
private fun reportFocusBounds(
    menuDensity: Density,
    groupSender: Boolean,
    onFocusBounds: (IntRect) -> Unit,
    focusedSource: IntRect,
    focusScale: Float,
) {
    val outsetPx = with(menuDensity) { 2.dp.roundToPx() }
    val avatarReserve = if (groupSender) (with(menuDensity) { 38.dp.toPx() } * focusScale).roundToInt() else 0
    onFocusBounds(
        IntRect(
            left = focusedSource.left - avatarReserve - outsetPx,
            top = focusedSource.top - outsetPx,
            right = focusedSource.right + outsetPx,
            bottom = focusedSource.bottom + outsetPx,
        ),
    )
}

/**
 * Uses floatValue on a MutableFloatState, so the drag value is read and written as a primitive
 * float.
 */
private fun readReplyDrag(replyDragDelegate: androidx.compose.runtime.MutableFloatState): Float {
    return replyDragDelegate.floatValue
}

private fun writeReplyDrag(replyDragDelegate: androidx.compose.runtime.MutableFloatState, float: Float) {
    replyDragDelegate.floatValue = float
}

private fun readDraggingReply(draggingReplyDelegate: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return draggingReplyDelegate.value
}

private fun writeDraggingReply(draggingReplyDelegate: androidx.compose.runtime.MutableState<Boolean>, boolean: Boolean) {
    draggingReplyDelegate.value = boolean
}

private fun readReplyOffset(replyOffsetDelegate: androidx.compose.runtime.State<Float>): Float {
    return replyOffsetDelegate.value
}

private fun readFocusAlpha(focusAlphaDelegate: androidx.compose.runtime.State<Float>): Float {
    return focusAlphaDelegate.value
}

private fun readFocusBlur(focusBlurDelegate: androidx.compose.runtime.State<Dp>): Dp {
    return focusBlurDelegate.value
}

/**
 * The transform origin is the bottom-right corner, so scaling shrinks the layer toward that
 * corner. translationX adds (1 - scale) times the stored bubble width. With a width of 200 and a
 * scale of 0.9, that adds 20px on top of focusX.
 */
private fun applyFocusTransform(
    focusX: Float,
    focusScale: Float,
    focusY: Float,
    bubbleBoundsDelegate: androidx.compose.runtime.MutableState<IntRect>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.translationX = focusX + (1f - focusScale) * readBubbleBounds(bubbleBoundsDelegate).width
    graphicsLayer.translationY = focusY
    graphicsLayer.scaleX = focusScale
    graphicsLayer.scaleY = focusScale
    graphicsLayer.transformOrigin = TransformOrigin(1f, 1f)
}

private fun openSenderContact(
    onOpenContact: (String) -> Unit,
    sender: User,
) {
    onOpenContact(sender.id)
}

private fun openSenderContactFromMenu(
    onOpenContact: (String) -> Unit,
    sender: User,
) {
    onOpenContact(sender.id)
}

/**
 * Passes the chat id first and the channel id second, matching the order of the callback's
 * parameters.
 */
private fun openVoiceInvite(
    onOpenVoiceChannels: (String, String) -> Unit,
    voiceInvite: MessageCards.VoiceInvite,
) {
    onOpenVoiceChannels(voiceInvite.chatId, voiceInvite.channelId)
}

/**
 * Opens the contact named by the card's userId, not the message sender.
 */
private fun openContactCard(
    onOpenContact: (String) -> Unit,
    contact: MessageCards.Contact,
) {
    onOpenContact(contact.userId)
}

/**
 * Alpha depends only on how far the reply swipe has moved, not its direction. At half the
 * threshold it is 0.5, and it stays at 1 from the threshold onward.
 */
private fun applyReplyFade(
    replyThreshold: Float,
    replyOffsetDelegate: androidx.compose.runtime.State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.alpha = (abs(readReplyOffset(replyOffsetDelegate)) / replyThreshold).coerceAtMost(1f)
}

/**
 * The focused bubble is never blurred and fades out as progress rises. With focusAlpha 1 and
 * progress 0.25 its alpha is 0.75. Unfocused bubbles keep the animated blur and use focusAlpha
 * unchanged.
 */
private fun applyFocusEffects(
    focused: Boolean,
    progress: Float,
    focusBlurDelegate: androidx.compose.runtime.State<Dp>,
    focusAlphaDelegate: androidx.compose.runtime.State<Float>,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.applyContextBlur(
        if (focused) 0.dp else readFocusBlur(focusBlurDelegate),
    )
    graphicsLayer.alpha = readFocusAlpha(focusAlphaDelegate) *
        if (focused) 1f - progress else 1f
}

/*
 * Shows a chat message's text in a modal dialog so the user can select and copy parts of it. The
 * JvmName annotation names the JVM class that holds this file's top-level functions.
 */
// Dialog that shows the message text in a scrollable, selectable container.
@Composable
private fun SelectTextDialog(text: String, onDismiss: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    // This function keeps no visibility state, so the caller must stop composing it when onDismiss
    // runs.
    Dialog(onDismissRequest = onDismiss) {
        // Modifier order matters. The outer padding insets the card. Clip comes before background
        // so the color follows the surface shape. The last padding spaces the content inside the
        // card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .clip(WelveTecShapes.surface)
                .background(colors.card)
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.chat_select_text),
                color = colors.mutedForeground,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(8.dp))
            // heightIn comes before verticalScroll, so the scroll viewport is capped at 420dp and
            // a long message scrolls inside it.
            SelectionContainer(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Only this Text sits inside SelectionContainer, so the heading above cannot be
                // selected.
                Text(
                    text = text,
                    color = colors.foreground
                )
            }
        }
    }
}

/**
 * One row of the message list: a day separator when the message starts a new day, then either the
 * call-notice pill or the message bubble, whose menu, selection, reply, reaction and media actions
 * go to the view model and to the screen's state holders. [ordered] is newest first, so the older
 * neighbour sits at index + 1 and the newer one at index - 1. Rows that are not focused dim through
 * the bubble's own dimming while a context menu or the sticker preview is open; the separator and
 * the call pill take the shared [contextBackdrop].
 */
@Composable
internal fun ChatMessageItem(
    index: Int,
    message: Message,
    ordered: List<Message>,
    days: LruCache<String, LocalDate>,
    focusedMessageId: String?,
    messageDay: (String) -> LocalDate?,
    zone: ZoneId,
    contextBackdrop: Modifier,
    isGroup: Boolean,
    membersById: Map<String, User>,
    selectedIds: SnapshotStateList<String>,
    viewModel: ChatViewModel,
    onOpenProfile: (String) -> Unit,
    onOpenVoiceInvite: (String, String) -> Unit,
    clipboard: ClipboardManager,
    jumpTo: (String?) -> Unit,
    deleteAsk: MutableState<List<Message>?>,
    viewerUrl: MutableState<String?>,
    members: List<User>,
    focusedFadeBounds: MutableState<Rect?>,
    state: ChatUiState,
    preferences: UserPrefs,
    highlightId: String?,
    menuMessageId: MutableState<String?>,
    stickerPreviewOpen: Boolean,
    headerBottomPx: Int,
    forwarding: MutableState<Message?>,
    menuPresentedId: MutableState<String?>,
    reclaimHeaderForContext: Boolean = false,
    dismissComposer: () -> Unit = {},
) {
    // The same key the list and the menu actions use: the local id while a message has one.
    val key = message.localId ?: message.id
    val older = ordered.getOrNull(index + 1)
    val newer = ordered.getOrNull(index - 1)
    // Parsed days come from the screen's per-chat cache, so scrolling does not parse them again.
    val day = days[message.createdAt] ?: messageDay(message.createdAt)
    Column(Modifier.fillMaxWidth()) {
        // In the reversed list the first child is drawn above the bubble.
        if (day != null && startsDay(day, older, older?.let { messageDay(it.createdAt) })) {
            val label = remember(day, zone) { dayLabel(day, zone) }
            DaySeparator(label, Modifier.then(contextBackdrop))
        }
        val call = remember(message.content) { if (message.isCallNotice()) CallNotice.parse(message.content) else null }
        if (call != null) {
            CallBubble(call, Modifier.then(contextBackdrop))
        } else {
            val selfId = state.selfId
            val isMine = message.senderId == selfId
            // Other people's messages in a group carry the avatar column; the name opens a run of
            // one sender's messages and the avatar closes it.
            val groupSender = isGroup && !isMine
            val loadLinkPreview = remember(viewModel) {
                val reference = LinkPreviewReference(viewModel)
                val load: suspend (String) -> LinkPreview? = { url -> reference(url) }
                load
            }
            Bubble(
                message = message,
                preferences = preferences,
                isMine = isMine,
                sender = membersById[message.senderId],
                showSender = groupSender && !sameSenderCluster(message, older, messageDay),
                onOpenContact = onOpenProfile,
                onOpenVoiceChannels = onOpenVoiceInvite,
                isRead = state.isRead(message),
                highlighted = highlightId == message.id,
                selectionMode = selectedIds.isNotEmpty(),
                isSelected = message.id in selectedIds,
                onToggleSelect = remember(selectedIds, message) { ToggleSelectionAction(selectedIds, message) },
                onStartSelect = remember(selectedIds, message) { SelectMessageAction(selectedIds, message) },
                selfId = selfId,
                menuOpen = menuMessageId.value == key,
                dimmed = stickerPreviewOpen || (focusedMessageId != null && focusedMessageId != key),
                onMenuOpen = remember(message, menuMessageId, dismissComposer) {
                    val open = MenuOpenAction(message, menuMessageId)
                    // The keyboard and the composer panels close before the bubble lifts into focus.
                    ({ dismissComposer(); open() })
                },
                onMenuDismiss = remember(menuMessageId) { MenuCloseAction(menuMessageId) },
                onReply = remember(viewModel, message) { StartReplyAction(viewModel, message) },
                onEdit = remember(viewModel, message) { StartEditAction(viewModel, message) },
                onForward = remember(message, forwarding) { ForwardMessageAction(message, forwarding) },
                onCopy = remember(clipboard, message) { CopyMessageAction(clipboard, message) },
                onJumpToQuote = remember(jumpTo, message) { JumpToReplyAction(jumpTo, message) },
                onPin = remember(viewModel, message) { TogglePinAction(viewModel, message) },
                onDelete = remember(message, deleteAsk) { DeleteAskAction(message, deleteAsk) },
                onReact = remember(viewModel, message) { ToggleReactionAction(viewModel, message) },
                onRetry = remember(message, viewModel) { RetryMessageAction(message, viewModel) },
                onRecover = remember(message, viewModel) { RecoverToComposerAction(message, viewModel) },
                onOpenMedia = remember(viewerUrl) { ViewerUrlSetter(viewerUrl) },
                onPlayMusic = remember(viewModel) {
                    val play = PlaySharedReference(viewModel)
                    ({ shared: SharedMusic -> play(shared) })
                },
                groupSender = groupSender,
                showAvatar = groupSender && !sameSenderCluster(message, newer, messageDay),
                onFocusVisibilityChanged = remember(message, menuPresentedId) { MenuVisibilityHandler(message, menuPresentedId) },
                // With too little room below the header, the menu may use the header's space too.
                focusViewportTop = if (reclaimHeaderForContext) 0 else headerBottomPx,
                loadLinkPreview = loadLinkPreview,
                onMention = remember(viewModel, onOpenProfile) { OpenMentionAction(viewModel, onOpenProfile) },
                reactionUsers = members,
                onFocusBounds = remember(focusedFadeBounds) { FocusedFadeBoundsUpdater(focusedFadeBounds) },
            )
        }
    }
}
