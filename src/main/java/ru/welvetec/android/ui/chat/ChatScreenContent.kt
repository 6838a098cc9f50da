/*
 * Draws the chat screen's overlay layer, everything stacked over the message list.
 * ChatScreenOverlay wraps the caller's plain values in updated State holders, picks the header
 * backdrop, and builds a ChatScreenContent whose invoke() draws every piece inside one Box. Data
 * flows down from the UI state, the list state and the selection. User actions flow back either as
 * ChatViewModel calls or as writes to caller-owned MutableState holders such as searchOpen,
 * deleteAsk, forwarding and viewerUrl, which the next recomposition reads to open sheets, pickers
 * and the viewer. Measured sizes also flow back: the header height goes into headerBottomPx and
 * the bottom bar height into composerHeightPx, and headerBottomPx in turn caps the composer's
 * height.
 */
package ru.welvetec.android.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.lastSeenLabel
import ru.welvetec.android.ui.media.CircleRecorderOverlay
import ru.welvetec.android.ui.media.MediaViewer
import ru.welvetec.android.ui.media.ViewerItem
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.MessageDeleteScope
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.api.StickerPack

/**
 * Bundles every input of the overlay so invoke() can run as one composable. It keeps no state of
 * its own: each mutable value is a MutableState, a snapshot list or a State handed in by
 * ChatScreenOverlay, so writes made here are seen by the owning chat screen.
 */
private class ChatScreenContent(
    private val chatSummary: ChatSummary?,
    private val selfId: String,
    private val peer: User?,
    private val chatId: String,
    private val currentPins: List<Message>,
    private val viewModel: ChatViewModel,
    private val onStartCall: ((String, User, Boolean) -> Unit)?,
    private val alertsOpen: MutableState<Boolean>,
    private val dismissComposer: () -> Unit,
    private val onOpenGroup: (String) -> Unit,
    private val contextBackdrop: Modifier,
    private val headerBackdrop: Modifier,
    private val onBack: () -> Unit,
    private val onOpenGroupChannels: (String) -> Unit,
    private val searchOpen: MutableState<Boolean>,
    private val sharedOpen: MutableState<Boolean>,
    private val pinsOpen: MutableState<Boolean>,
    private val tabs: (@Composable () -> Unit)?,
    private val listState: LazyListState,
    private val messagesNewestFirst: List<Message>,
    private val headerClearancePx: Float,
    private val messageDay: (String) -> LocalDate?,
    private val zone: ZoneId,
    private val focusedMessageId: String?,
    private val pinClearance: Dp,
    private val tabsClearance: Dp,
    private val mediaClearance: Dp,
    private val measuredHeaderBottom: Dp,
    private val selectedIds: SnapshotStateList<String>,
    private val composerClearance: Dp,
    private val searchSelection: MutableState<ChatSearchSelection?>,
    private val jumpTo: (String?) -> Unit,
    private val closeSearchNavigation: () -> Unit,
    private val mentionMembers: List<User>,
    private val context: Context,
    private val uiState: State<ChatUiState>,
    private val onOpenProfile: (String) -> Unit,
    private val headerBottomPx: MutableState<Int>,
    private val stickerPreviewOpen: MutableState<Boolean>,
    private val clipboard: ClipboardManager,
    private val deleteAsk: MutableState<List<Message>?>,
    private val forwardingMany: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pendingJump: MutableState<MessageJump?>,
    private val composerHeightPx: MutableState<Int>,
    private val library: State<List<MusicTrack>>,
    private val stickerPacks: State<List<StickerPack>>,
    private val stickersLoading: State<Boolean>,
    private val stickersError: State<Boolean>,
    private val dismissComposerRequest: MutableState<Int>,
    private val circleOpen: MutableState<Boolean>,
    private val viewerUrl: MutableState<String?>,
    private val forwardTargets: androidx.compose.runtime.State<List<ChatListItem>>,
    private val forwarding: MutableState<Message?>,
) {
    // Children of the Box are placed in declaration order, and later ones draw above earlier ones.
    // The recorder, media viewer and forward pickers come last, so they cover the header, the
    // composer and the banners.
    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // A self chat gets the saved-messages label. Otherwise the title comes from
            // titleFor(selfId), and it is an empty string when the summary is still null.
            val title = when {
                chatSummary?.isSelfChat(selfId) == true -> stringResource(R.string.chats_saved)
                else -> chatSummary?.titleFor(selfId).orEmpty()
            }
            // Branches are tried in order, so typing beats the member count, which beats online,
            // which beats last seen. A group with 5 members shows the typing text while anyone
            // types and the members text for 5 otherwise, and it never reaches the online branch.
            // An offline peer with a blank lastSeen gets a null subtitle.
            val subtitle = when {
                uiState.value.typingUserIds.isNotEmpty() -> stringResource(R.string.chat_typing)
                // When the member list is null, the member count falls back to 0.
                chatSummary?.isGroup == true -> stringResource(R.string.chat_members, chatSummary?.members?.size ?: 0)
                peer?.isOnline == true -> stringResource(R.string.chat_online)
                !peer?.lastSeen.isNullOrBlank() -> stringResource(R.string.chat_last_seen, lastSeenLabel(peer?.lastSeen.orEmpty()))
                else -> null
            }
            // A group uses its chat id as the avatar seed. A direct chat uses the peer id, or an
            // empty string while the peer is unknown.
            val profileId = if (chatSummary?.isGroup == true) chatId else peer?.id.orEmpty()
            // Each callback is wrapped in remember keyed on exactly what it captures, so its
            // identity survives recompositions until one of those inputs changes. onJumpToPinned
            // is null when there are no pins. onBack calls viewModel.leave(chatId) before the
            // caller's onBack. Voice channels need a group whose type is "channels". Alerts get no
            // action for a self chat or a missing summary. The header's measured height is written
            // to headerBottomPx, which the composer reads as its height limit.
            ChatHeader(
                title = title,
                subtitle = subtitle,
                avatarSeed = profileId,
                avatarUrl = chatSummary?.avatarUrl ?: peer?.avatarUrl,
                avatarProfileColor = peer?.profileColor,
                isOnline = peer?.isOnline == true,
                pinned = currentPins.firstOrNull(),
                pinnedTotal = currentPins.size,
                onJumpToPinned = currentPins.firstOrNull()?.let { message -> remember(jumpTo, message) { { jumpTo(message.id) } } },
                offline = uiState.value.offline,
                reconnecting = uiState.value.reconnecting,
                serverUnavailable = uiState.value.serverUnavailable,
                uploading = uiState.value.uploading,
                failedMediaName = uiState.value.failedMediaName,
                onRetryMedia = remember(viewModel) { viewModel::retryMedia },
                onDiscardMedia = remember(viewModel) { viewModel::discardMedia },
                onBack = {
                    viewModel.leave(chatId)
                    onBack()
                },
                isGroup = chatSummary?.isGroup == true,
                hasVoiceChannels = chatSummary?.isGroup == true && chatSummary.type == "channels",
                hasDirectCalls = peer != null && onStartCall != null && chatSummary?.isSelfChat(selfId) != true,
                onVoiceChannels = remember(onOpenGroupChannels, chatId) { { onOpenGroupChannels(chatId) } },
                onCall = remember(peer, onStartCall, chatId) { { peer?.let { onStartCall?.invoke(chatId, it, false) } } },
                onVideoCall = remember(peer, onStartCall, chatId) { { peer?.let { onStartCall?.invoke(chatId, it, true) } } },
                onSearch = remember(searchOpen, dismissComposer) { { searchOpen.value = true; dismissComposer() } },
                onOpenShared = remember(sharedOpen, dismissComposer) { { sharedOpen.value = true; dismissComposer() } },
                onOpenPins = remember(pinsOpen, dismissComposer) { { pinsOpen.value = true; dismissComposer() } },
                onOpenAlerts = if (chatSummary == null || chatSummary.isSelfChat(selfId)) null else remember(alertsOpen, dismissComposer) { { alertsOpen.value = true; dismissComposer() } },
                onOpenProfile = if (chatSummary?.isGroup == true) {
                    // A group's profile opens the group screen by chat id.
                    remember(onOpenGroup, chatId) { { onOpenGroup(chatId) } }
                } else {
                    // Local copies let the null check and the remembered lambda work on the same
                    // captured values.
                    val user = peer
                    val openProfile = onOpenProfile
                    if (user == null) {
                        // With no peer, the header gets no profile action at all.
                        null
                    } else {
                        // The remember is keyed on the user as well, so a new peer object rebuilds
                        // the lambda with its id.
                        remember(openProfile, user) { { openProfile(user.id) } }
                    }
                },
                tabs = tabs,
                modifier = Modifier.align(Alignment.TopCenter).then(headerBackdrop).onSizeChanged { headerBottomPx.value = it.height },
            )
            // The date chip is disabled while a message is focused or a sticker preview is open.
            // Its top padding is the larger of two values: the island-adjusted 76dp plus the pin,
            // tab and media clearances, and the measured header bottom plus 6dp. For example, if
            // the first value comes to 90dp and the header bottom is 100dp, the padding is 106dp.
            FloatingChatDate(
                listState = listState,
                messages = messagesNewestFirst,
                headerClearancePx = headerClearancePx,
                messageDay = messageDay,
                zone = zone,
                enabled = focusedMessageId == null && !stickerPreviewOpen.value,
                modifier =
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = maxOf(
                            islandTopPadding(76.dp + pinClearance + tabsClearance + mediaClearance),
                            measuredHeaderBottom + 6.dp,
                        )),
            )
            // The selection bar appears while at least one message id is selected. It is aligned
            // to the top, where it draws over the header.
            AnimatedVisibility(
                visible = selectedIds.isNotEmpty(),
                modifier = Modifier.align(Alignment.TopCenter).padding(start = 12.dp, top = islandTopPadding(), end = 12.dp),
                enter = fadeIn(WelveTecMotion.standardFade()),
                exit = fadeOut(WelveTecMotion.standardFade()),
            ) {
                // SelectionBarContent is built and then invoked with this AnimatedVisibilityScope
                // as its receiver.
                SelectionBarContent(
                    clipboard = clipboard,
                    selectedIds = selectedIds,
                    state = uiState,
                    deleteAsk = deleteAsk,
                    forwardingMany = forwardingMany,
                )(this)
            }
            // The undo banner exists only while deleteUndo is non-null. It sits composerClearance
            // plus 8dp above the bottom edge, so it clears the composer.
            uiState.value.deleteUndo?.let { lastDeletion ->
                val undoDelete = remember(viewModel) { viewModel::undoDelete }
                UndoDeletionBanner(
                    deletion = lastDeletion,
                    onUndo = undoDelete,
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 16.dp, end = 16.dp, bottom = composerClearance + 8.dp),
                )
            }
            // The chooser is open while deleteAsk holds a list. Deleting for everyone is offered
            // only when every chosen message has the own sender id: three messages with one from
            // the peer give false. For an empty list, all() yields true.
            deleteAsk.value?.let { chosen ->
                DeleteMessageChooser(
                    count = chosen.size,
                    canDeleteForAll = chosen.all { message -> message.senderId == uiState.value.selfId },
                    onDismiss = remember(deleteAsk) { { deleteAsk.value = null } },
                    onChoose = remember(deleteAsk, viewModel, chosen) {
                        { scope: MessageDeleteScope ->
                            deleteAsk.value = null
                            // deleteAsk is cleared first, so the chooser closes before deletion
                            // starts. The ids go in as a set, so duplicates collapse. Here scope
                            // is the delete scope parameter, which shadows the coroutine scope
                            // property.
                            viewModel.delete(chosen.map(Message::id).toSet(), scope)
                        }
                    },
                )
            }
            // derivedStateOf makes recomposition happen only when the threshold is crossed, not on
            // every scroll. With the newest message at index 0, index 2 keeps the button hidden
            // and index 3 shows it.
            val showScrollToBottom by remember { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
            // The button is also hidden while a message is focused, a sticker preview is open or
            // search navigation is showing.
            AnimatedVisibility(
                visible = showScrollToBottom && focusedMessageId == null && !stickerPreviewOpen.value && searchSelection.value == null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = composerClearance + 8.dp),
                enter = fadeIn(WelveTecMotion.standardFade()),
                exit = fadeOut(WelveTecMotion.standardFade()),
            ) {
                // Uses the same build-then-invoke pattern as the selection bar, with the
                // visibility scope as the receiver.
                ScrollToNewestButton(scope = scope, listState = listState)(this)
            }
            // The selection is read once into a local, so it is a stable non-null value inside the
            // branch.
            val selection = searchSelection.value
            if (selection != null) {
                // The navigation shows loading while a pending jump targets the selected message.
                val jumpPending = pendingJump.value?.messageId == selection.messageId
                ChatSearchNavigation(
                    selection = selection,
                    loading = jumpPending,
                    onMove = remember(selection, jumpTo, searchSelection) {
                        { index: Int ->
                            val next = selection.copy(index = index)
                            // The copy changes only the index. The selection is stored before the
                            // jump, so the navigation already shows the new position while jumpTo
                            // runs with the copy's messageId.
                            searchSelection.value = next
                            jumpTo(next.messageId)
                        }
                    },
                    onResults = remember(searchOpen) { { searchOpen.value = true } },
                    onClose = closeSearchNavigation,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .then(contextBackdrop)
                        .onSizeChanged { composerHeightPx.value = it.height },
                )
            } else if (uiState.value.chatId == chatId) {
                // The composer is shown only when the loaded UI state belongs to this chatId, so
                // state left over from another chat never gets a composer. Its maximum height is
                // the view height minus the header bottom, at least 1px. A view of 2400px with a
                // 300px header gives 2100px. The composer and the search bar both write into
                // composerHeightPx, so whichever bar is showing reports its height.
                Composer(
                    state = uiState.value,
                    text = viewModel.composerText,
                    onText = remember(viewModel) { viewModel::onComposerText },
                    onSend = remember(viewModel) { viewModel::send },
                    onCancel = remember(viewModel) { viewModel::cancelComposing },
                    onSendFile = remember(viewModel) { { file, mime, marker -> viewModel.sendMedia(file, mime, marker) } },
                    onOpenCircle = remember(circleOpen) { { circleOpen.value = true } },
                    library = library.value,
                    onSendTrack = remember(viewModel) { viewModel::sendTrack },
                    stickerPacks = stickerPacks.value,
                    stickersLoading = stickersLoading.value,
                    stickersError = stickersError.value,
                    onStickerPreviewChanged = remember(stickerPreviewOpen) { { value: Boolean -> stickerPreviewOpen.value = value } },
                    onLoadStickers = remember(viewModel) { viewModel::loadStickers },
                    onSendSticker = remember(viewModel) { viewModel::sendSticker },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .then(contextBackdrop)
                        .heightIn(max = with(LocalDensity.current) { (LocalView.current.height - headerBottomPx.value).coerceAtLeast(1).toDp() })
                        .onSizeChanged { composerHeightPx.value = it.height },
                    dismissRequest = dismissComposerRequest.value,
                    mentionMembers = mentionMembers,
                )
            }
            // The circle recorder covers the screen while circleOpen is true.
            if (circleOpen.value) {
                CircleRecorderOverlay(
                    onCancel = remember(circleOpen) { { circleOpen.value = false } },
                    onRecorded = remember(viewModel, circleOpen) {
                        { file ->
                            circleOpen.value = false
                            // The recorder closes first, then the clip is sent as video/mp4 with
                            // the Circle marker.
                            viewModel.sendMedia(file, "video/mp4", MediaMarker.Circle)
                        }
                    },
                )
            }
            // The viewer is open while viewerUrl holds a url.
            viewerUrl.value?.let { url ->
                val viewerMessages = remember(url) { uiState.value.messages }
                // produceState starts with an empty list and restarts whenever viewerMessages or
                // url changes. GalleryProducer then fills the items from those messages.
                val viewerItems = produceState(initialValue = emptyList<ViewerItem>(), viewerMessages, url) {
                    GalleryProducer(viewerMessages).produce(this)
                }.value
                // The index is -1 until an item with the opened url is present. That covers the
                // first frames with the empty list, and any url that is not in the gallery.
                val startIndex = remember(viewerItems, url) { viewerItems.indexOfFirst { it.url == url } }
                // While the index is negative, the viewer is not drawn, although viewerUrl stays
                // set.
                if (startIndex >= 0) {
                    MediaViewer(
                        items = viewerItems,
                        initialIndex = startIndex,
                        onClose = remember(viewerUrl) { { viewerUrl.value = null } },
                        // Closes the viewer and jumps to the message that holds the item.
                        onShowInChat = { item ->
                            viewerUrl.value = null
                            jumpTo(viewerMessages.lastOrNull { MessagePreview.media(it)?.url == item.url }?.id)
                        },
                    )
                }
            }
            // Opens the picker for forwarding every selected message.
            if (forwardingMany.value) {
                // The filter keeps the order of the loaded messages, not the order of selection.
                // Selected ids missing from the loaded messages are dropped.
                val picked = uiState.value.messages.filter { it.id in selectedIds }
                ForwardPicker(
                    targets = forwardTargets.value,
                    selfId = uiState.value.selfId,
                    onDismiss = remember(forwardingMany) { { forwardingMany.value = false } },
                    onPick = remember(picked, selectedIds, context, forwardingMany, viewModel) {
                        { chat ->
                            forwardingMany.value = false
                            // Each picked message is forwarded on its own to the chosen chat's
                            // summary id.
                            picked.forEach { message -> viewModel.forward(message, chat.summary.id) }
                            // Clearing the selection also hides the selection bar.
                            selectedIds.clear()
                            // The toast appears after the forward calls, even when nothing was
                            // picked.
                            Toast.makeText(context, R.string.chat_forwarded, Toast.LENGTH_SHORT).show()
                        }
                    },
                )
            }
            // Opens the picker for forwarding one message, using the same target list.
            forwarding.value?.let { message ->
                ForwardPicker(
                    targets = forwardTargets.value,
                    selfId = uiState.value.selfId,
                    onDismiss = remember(forwarding) { { forwarding.value = null } },
                    onPick = remember(viewModel, context, message, forwarding) {
                        { chat ->
                            forwarding.value = null
                            // The picker is closed before the forward call, then the single
                            // message goes to the chosen chat.
                            viewModel.forward(message, chat.summary.id)
                            Toast.makeText(context, R.string.chat_forwarded, Toast.LENGTH_SHORT).show()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Everything drawn above the message list: the header, the floating date, the selection bar, the
 * delete chooser and undo card, the composer or the search navigation, and the circle recorder,
 * media viewer and forward pickers. The state holders it writes are the chat screen's own. When the
 * header must make room for a context menu, it fades out completely instead of only dimming.
 */
@Composable
internal fun ChatScreenOverlay(
    summary: ChatSummary?,
    selfId: String,
    peer: User?,
    chatId: String,
    currentPins: List<Message>,
    viewModel: ChatViewModel,
    onStartCall: ((String, User, Boolean) -> Unit)?,
    alertsOpen: MutableState<Boolean>,
    dismissComposer: () -> Unit,
    onOpenGroup: (String) -> Unit,
    reclaimHeaderForContext: Boolean,
    onBack: () -> Unit,
    onOpenGroupChannels: (String) -> Unit,
    searchOpen: MutableState<Boolean>,
    sharedOpen: MutableState<Boolean>,
    pinsOpen: MutableState<Boolean>,
    tabs: (@Composable () -> Unit)?,
    listState: LazyListState,
    messagesNewestFirst: List<Message>,
    headerClearancePx: Float,
    messageDay: (String) -> LocalDate?,
    zone: ZoneId,
    focusedMessageId: String?,
    pinClearance: Dp,
    tabsClearance: Dp,
    mediaClearance: Dp,
    measuredHeaderBottom: Dp,
    selectedIds: SnapshotStateList<String>,
    composerClearance: Dp,
    searchSelection: MutableState<ChatSearchSelection?>,
    jumpTo: (String?) -> Unit,
    closeSearchNavigation: () -> Unit,
    contextBackdrop: Modifier,
    mentionMembers: List<User>,
    context: Context,
    state: ChatUiState,
    onOpenProfile: (String) -> Unit,
    stickerPreviewOpen: MutableState<Boolean>,
    backdropBlur: Dp,
    backdropAlpha: Float,
    headerBottomPx: MutableState<Int>,
    clipboard: ClipboardManager,
    deleteAsk: MutableState<List<Message>?>,
    forwardingMany: MutableState<Boolean>,
    scope: CoroutineScope,
    pendingJump: MutableState<MessageJump?>,
    composerHeightPx: MutableState<Int>,
    library: List<MusicTrack>,
    stickerPacks: List<StickerPack>,
    stickersLoading: Boolean,
    stickersError: Boolean,
    dismissComposerRequest: MutableState<Int>,
    circleOpen: MutableState<Boolean>,
    viewerUrl: MutableState<String?>,
    forwardTargets: List<ChatListItem>,
    forwarding: MutableState<Message?>,
) {
    // rememberUpdatedState gives a State object that keeps one identity across recompositions and
    // always holds the latest value. Remembered lambdas that read uiState.value therefore see
    // current state without being rekeyed.
    val uiState = rememberUpdatedState(state)
    // Blur and alpha get the same stable holders, so the backdrop below can read their fresh
    // values.
    val blur = rememberUpdatedState(backdropBlur)
    val alpha = rememberUpdatedState(backdropAlpha)
    // When the header must make room for a context menu, it gets its own backdrop built with
    // hideWhenFocused. Otherwise it shares the same contextBackdrop as the composer.
    val headerBackdrop = if (reclaimHeaderForContext) {
        // The keys are the stable State holders, so the modifier is built once while current blur
        // and alpha stay readable through them.
        remember(blur, alpha) { contextBackdrop(blur, alpha, hideWhenFocused = true) }
    } else {
        contextBackdrop
    }
    // A new ChatScreenContent is built on every composition and invoked at once. The list-typed
    // and flag inputs are passed as updated State holders, matching its State-typed properties.
    ChatScreenContent(
        chatSummary = summary,
        selfId = selfId,
        peer = peer,
        chatId = chatId,
        currentPins = currentPins,
        viewModel = viewModel,
        onStartCall = onStartCall,
        alertsOpen = alertsOpen,
        dismissComposer = dismissComposer,
        onOpenGroup = onOpenGroup,
        contextBackdrop = contextBackdrop,
        headerBackdrop = headerBackdrop,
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
        mentionMembers = mentionMembers,
        context = context,
        uiState = uiState,
        onOpenProfile = onOpenProfile,
        headerBottomPx = headerBottomPx,
        stickerPreviewOpen = stickerPreviewOpen,
        clipboard = clipboard,
        deleteAsk = deleteAsk,
        forwardingMany = forwardingMany,
        scope = scope,
        pendingJump = pendingJump,
        composerHeightPx = composerHeightPx,
        library = rememberUpdatedState(library),
        stickerPacks = rememberUpdatedState(stickerPacks),
        stickersLoading = rememberUpdatedState(stickersLoading),
        stickersError = rememberUpdatedState(stickersError),
        dismissComposerRequest = dismissComposerRequest,
        circleOpen = circleOpen,
        viewerUrl = viewerUrl,
        forwardTargets = rememberUpdatedState(forwardTargets),
        forwarding = forwarding,
    )()
}
