/*
 * Backs one chat screen: it holds the open chat id, the composer text and mode, and a single
 * PagingState value, and it turns user actions into repository calls. Most asynchronous actions
 * capture the account id (session.selfId) and session.generation before they launch. After each
 * suspension they check these again, usually with the open chat id, so results for an earlier
 * account, session or chat are dropped. open installs a chat and starts a connectivity-driven
 * refresh loop, which leave, sign-out and the next open cancel. Media uploads also carry a
 * mediaScope counter, and deletions wait out an undo countdown before commitPendingDelete sends
 * them. The shared draftRevision counter lets send and upload callbacks tell whether the composer
 * changed while they waited.
 */
package ru.welvetec.android.ui.chat

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit
import ru.welvetec.android.notifications.MessageNotifications
import ru.welvetec.android.ui.music.MusicController
import ru.welvetec.android.ui.music.PlayableTrack
import ru.welvetec.core.data.ChatDraftRepository
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.ConnectivityMonitor
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.data.MediaRepository
import ru.welvetec.core.data.MediaSendResult
import ru.welvetec.core.data.MessageRepository
import ru.welvetec.core.data.MusicRepository
import ru.welvetec.core.data.RealtimeCoordinator
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.data.SettingsRepository
import ru.welvetec.core.data.SharedMusic
import ru.welvetec.core.data.UserPrefs
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.MessageDeleteScope
import ru.welvetec.core.model.User
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.DiscoveryApi
import ru.welvetec.core.network.api.LinkPreview
import ru.welvetec.core.network.api.MusicTrack
import ru.welvetec.core.network.api.NotificationsRequest
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack
import ru.welvetec.core.network.api.StickersApi
import ru.welvetec.core.network.api.UsersApi

/**
 * Members marked internal can be reached from same-module helpers such as chatStateFlow and
 * sendStickerBlock, which receive this instance as a parameter.
 */
@HiltViewModel
class ChatViewModel @Inject constructor(
    internal val messages: MessageRepository,
    private val media: MediaRepository,
    internal val chats: ChatRepository,
    internal val session: SessionRepository,
    internal val realtime: RealtimeCoordinator,
    private val music: MusicRepository,
    private val settings: SettingsRepository,
    internal val stickersApi: StickersApi,
    private val player: MusicController,
    internal val connectivity: ConnectivityMonitor,
    internal val discoveryApi: DiscoveryApi,
    internal val usersApi: UsersApi,
    private val notifications: MessageNotifications,
    internal val drafts: ChatDraftRepository,
) : ViewModel() {
    val preferences: StateFlow<UserPrefs> = settings.prefs
    /**
     * _stickersLoading stops overlapping loadStickers calls, and _stickersError is reset at the
     * start of every load and every sticker send.
     */
    internal val _stickerPacks = MutableStateFlow<List<StickerPack>>(emptyList())
    val stickerPacks: StateFlow<List<StickerPack>> = _stickerPacks
    internal val _stickersLoading = MutableStateFlow(false)
    val stickersLoading: StateFlow<Boolean> = _stickersLoading
    internal val _stickersError = MutableStateFlow(false)
    val stickersError: StateFlow<Boolean> = _stickersError
    /**
     * An empty id means no chat is open, and every action that reads it through
     * takeIf(String::isNotEmpty) returns early.
     */
    internal val chatId = MutableStateFlow("")
    /**
     * This is the composer value that callers change. composerText is its read-only view.
     */
    internal val composer = MutableStateFlow("")
    val composerText = composer.asStateFlow()
    internal val composing = MutableStateFlow<Composing>(Composing.New)
    /**
     * Loading, paging, upload, error and pending-deletion flags live in one immutable value and
     * are changed only through update with copy, so concurrent writers each replace the whole
     * snapshot.
     */
    internal val paging = MutableStateFlow(PagingState())
    /**
     * Holds the connectivity watcher started by open. It is cancelled on sign-out, on leave and by
     * the next open.
     */
    private var draftRequest: Job? = null

    init {
        // A null account means signed out. The composer, mode, upload state and pending deletion
        // are all reset before chatId is cleared, so commitPendingDelete still sees the chat that
        // the deletion belongs to.
        viewModelScope.launch { session.accountId.collect { userId ->
            if (userId == null) {
                draftRequest?.cancel(); draftRequest = null
                composer.value = ""
                composing.value = Composing.New
                paging.update { it.copy(uploading = false) }
                invalidateMediaScope()
                commitPendingDelete()
                chatId.value = ""
            }
        } }
        // The music library is synced once, when the view model is created.
        viewModelScope.launch { music.sync() }
        viewModelScope.launch {
            // Each session state emission is checked against the owners of the pending deletion
            // and the media work.
            session.state.collect(SessionStateCollector())
        }
    }

    // Drops a pending deletion or media work that belongs to an account or session that is no longer current.
    private inner class SessionStateCollector : FlowCollector<SessionState> {
                /**
                 * activeMedia is checked before failedMedia. It stays set after its upload
                 * finishes, so the last started draft is the one compared until
                 * invalidateMediaScope clears it.
                 */
                override suspend fun emit(sessionState: SessionState) {
                    paging.value.deletion?.let { pending ->
                        if (!session.isCurrent(pending.owner, pending.epoch)) undoDelete()
                    }
                    (activeMedia ?: paging.value.failedMedia)?.let { work ->
                        if (!session.isCurrent(work.owner, work.epoch)) invalidateMediaScope()
                    }
                }
            }
    /**
     * flatMapLatest drops the previous chat's message flow as soon as chatId changes; an empty id
     * shows the empty state.
     */
    val state: StateFlow<ChatUiState> = chatId.flatMapLatest { id ->
        flow { chatStateFlow(this, id, this@ChatViewModel) }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatUiState())

    /**
     * Being signed out gives an empty list. observeChats lists only this session's chats, archived
     * ones included.
     */
    val forwardTargets: StateFlow<List<ChatListItem>> = session.accountId
        .flatMapLatest { current ->
            val id = current ?: return@flatMapLatest flowOf(emptyList())
            chats.observeChats(id, archivedOnly = null)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The whole body runs on the main dispatcher, so the plain LinkedHashMap cache and the owner
     * pair are only touched from one thread.
     */
    suspend fun linkPreview(rawUrl: String): LinkPreview {
        return withContext(Dispatchers.Main.immediate) {
        val owner = currentUserId
        // The cache is tied to the pair of account id and session generation. A call made under a
        // different pair (a currentUserId of "" counts as an account too) empties it first.
        if (linkPreviewOwner?.first != owner || linkPreviewOwner?.second != session.generation) {
            linkPreviewCache.clear()
            linkPreviewOwner = owner to session.generation
        }
        // A cached deferred is reused whether it is still running or already finished, so repeated
        // URLs share one request.
        linkPreviewCache[rawUrl]?.let { return@withContext it.await() }
        // The task is lazy and belongs to viewModelScope rather than to the caller. The first
        // await starts it, and a cancelled caller does not cancel it for other waiters.
        val task = viewModelScope.async(start = CoroutineStart.LAZY) {
            linkPreviewPermits.withPermit { discoveryApi.linkPreview(rawUrl) }
        }
        linkPreviewCache[rawUrl] = task
        // Any exception from await, including the caller's own cancellation, removes the entry so
        // the next call starts a new request. getOrThrow then rethrows it.
        runCatching { task.await() }.onFailure { linkPreviewCache.remove(rawUrl) }.getOrThrow()
        }
    }

    /**
     * No load starts while another is running or while nobody is signed in.
     */
    fun loadStickers() {
        if (_stickersLoading.value) return
        // Owner and epoch are captured here and passed to the overload that does the work.
        val owner = session.selfId ?: return
        val epoch = session.generation
        _stickersLoading.value = true
        _stickersError.value = false
        // Results that arrive after an account or session change are discarded there.
        loadStickers(owner, epoch)
    }

    fun sendSticker(sticker: StickerItem, pack: StickerPack) {
        // Sending needs an open chat and a signed-in account. Otherwise the call does nothing.
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val owner = session.selfId ?: return
        val epoch = session.generation
        _stickersError.value = false
        // The sticker is sent only if the same account and session epoch are still active.
        viewModelScope.launch { sendStickerBlock(pack, owner, epoch, this@ChatViewModel, id, sticker) }
    }

    /**
     * An empty string stands for no account. linkPreview uses it as a cache owner key.
     */
    internal val currentUserId: String get() = session.selfId ?: ""

    /**
     * Reopening the chat that is already open keeps its composer and paging but still restarts
     * both refresh jobs below.
     */
    fun open(id: String) {
        val owner = session.selfId ?: return
        val epoch = session.generation
        // The pending deletion is settled and media work is cancelled while chatId still names the
        // old chat, so both act on the chat they belong to.
        if (chatId.value != id) {
            commitPendingDelete()
            invalidateMediaScope()
            // Load only this chat's cached draft before changing scope. Saving the
            // previous composer after this point would write it into the next chat.
            composer.value = drafts.cached(owner, id)
            composing.value = Composing.New
            chatId.value = id
            // A fresh PagingState starts with hasMore = true, so loadOlder is allowed before the
            // first refresh reports back.
            paging.value = PagingState()
        }
        // The previous watcher is cancelled even when the same id is opened again, so at most one
        // of these loops runs.
        draftRequest?.cancel()
        // collectLatest cancels a refresh that is still running when connectivity reports a new
        // value.
        draftRequest = viewModelScope.launch {
            // Refresh the open chat whenever connectivity is reported available.
            connectivity.online.collectLatest { online ->
                // The server's copy of the draft (another device may have changed it) replaces an
                // unchanged composer.
                restoreDraft(owner, epoch, id, online)
                // Refreshing is skipped while offline, when the captured account, epoch or chat is
                // no longer current, or while an older page is loading.
                if (!online ||
                    owner != session.selfId || epoch != session.generation ||
                    id != chatId.value || paging.value.loading
                ) return@collectLatest
                // The guard is checked again after the suspending refresh, because the chat or
                // session may have changed during the request.
                val result = messages.refresh(id)
                if (owner == session.selfId && epoch == session.generation && id == chatId.value) {
                    paging.update { it.copy(hasMore = result.hasMore, offline = result.offline) }
                    // The newest page counts as present when something was loaded or nothing more
                    // exists. Loaded 0 with hasMore true leaves it absent, so markRead is skipped.
                    val hasNewestPage = result.loaded > 0 || !result.hasMore
                    chats.refreshChat(id)
                    if (hasNewestPage && owner == session.selfId && epoch == session.generation && id == chatId.value) markRead()
                }
            }
        }
        // This one-shot load runs whether or not connectivity ever reports online.
        viewModelScope.launch {
            val result = messages.refresh(id)
            if (chatId.value != id || !session.isCurrent(owner, epoch)) return@launch
            paging.update { it.copy(hasMore = result.hasMore, offline = result.offline) }
            // If the first refresh returned nothing but the server reports more, an older page is
            // requested at once. loadOlder reads chatId, which the check above confirmed equals
            // id.
            if (result.loaded == 0 && result.hasMore) loadOlder()
            messages.loadPinned(id)
            chats.refreshChat(id)
            // A newer open can replace this one while these requests are in flight.
            if (chatId.value == id && session.isCurrent(owner, epoch)) markRead()
        }
    }

    fun loadOlder() {
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        // Only one older-page request runs at a time, and none runs once hasMore is false.
        if (paging.value.loading || !paging.value.hasMore) return
        val owner = session.selfId ?: return
        val epoch = session.generation
        // loading is set before launching, so a second call made at once returns at the check
        // above.
        paging.update { it.copy(loading = true) }
        viewModelScope.launch {
            val result = messages.loadOlder(id)
            // If the chat changed meanwhile, this update is skipped, because open has already
            // installed a fresh PagingState for the new chat.
            if (chatId.value == id && session.isCurrent(owner, epoch)) paging.update { it.copy(loading = false, hasMore = result.hasMore, offline = result.offline) }
        }
    }

    fun markRead() {
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val self = session.selfId ?: return
        viewModelScope.launch {
            // The read marker is sent as an ISO-8601 UTC string. The chat's notifications are
            // cleared only after markRead returns.
            chats.markRead(id, self, Instant.now().toString())
            notifications.clear(self, id)
        }
    }

    /**
     * The getter reads music.library again on every access.
     */
    val musicLibrary: StateFlow<List<MusicTrack>> get() = music.library

    fun sendTrack(track: MusicTrack) {
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val self = session.selfId ?: return
        // The track is shared into the open chat as the current account.
        viewModelScope.launch { music.share(id, self, track) }
    }

    fun playShared(shared: SharedMusic) {
        // The shared track becomes a one-item queue that starts at index 0. audioUrl also serves
        // as the track id. A missing album becomes an empty string, and a missing artwork URL
        // stays null.
        player.connect()
        player.play(
            listOf(
                PlayableTrack(
                    id = shared.audioUrl,
                    uri = WelveTecEndpoints.absolute(shared.audioUrl),
                    title = shared.title,
                    artist = shared.artist,
                    album = shared.album.orEmpty(),
                    artworkUri = shared.artworkUrl?.let(WelveTecEndpoints::absolute),
                ),
            ),
            0,
        )
    }

    fun forward(message: Message, toChatId: String) {
        // Forwarding does nothing for an empty target, for content that MessageCards rejects, or
        // when nobody is signed in.
        if (toChatId.isEmpty()) return
        if (!MessageCards.canForward(message.content)) return
        val self = session.selfId ?: return
        // A sticker travels as its own mw:sticker: payload inside the forward wrapper.
        val payloads = ForwardCodec.payloads(message)
        // all stops at the first payload whose send returns an empty id. With three payloads and
        // the second rejected, the third is never sent.
        viewModelScope.launch {
            // One forwarded item per request; a failure is reported after the first rejected item.
            payloads.all { payload -> messages.send(toChatId, self, payload).isNotEmpty() }
                .also { ok -> if (!ok) reportMutationError(ru.welvetec.android.R.string.chat_forward_failed) }
        }
    }

    fun sendContact(user: User) {
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val self = session.selfId ?: return
        viewModelScope.launch {
            // The contact payload is three newline-terminated lines: the marker with the user id,
            // the display name and the username. Newlines inside the names become spaces so that
            // each field stays on its own line.
            messages.send(id, self, buildString {
                appendLine("mw:contact:${user.id}")
                appendLine(user.bestName.replace('\n', ' '))
                appendLine(user.username.replace('\n', ' '))
            })
        }
    }

    fun onComposerText(value: String) {
        // An unchanged value is ignored, so draft writes and typing signals are not repeated.
        if (composer.value == value) return
        // Measure before changing the authoritative value; otherwise the empty
        // state has already disappeared and both transitions collapse into one.
        val wasEmpty = composer.value.isBlank()
        composer.value = value
        // Edit mode holds the edited message's text, so nothing is saved as a draft and no typing
        // is announced.
        if (composing.value is Composing.Edit) return
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val owner = session.selfId ?: return
        // Each saved change raises draftRevision. Callbacks of send and sendMedia compare it with
        // the value they captured to detect newer input.
        draftRevision++
        val epoch = session.generation
        drafts.edit(owner, epoch, id, value)
        val hasText = value.isNotBlank()
        // Typing is announced only on a change between blank and non-blank. "" to "h" sends true,
        // "hi" to "hip" sends nothing, and "h" to " " sends false.
        if (wasEmpty && hasText) messages.typing(id, true)
        if (!hasText && !wasEmpty) messages.typing(id, false)
    }

    fun send() {
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        // The untrimmed text is kept separately, because clearing the draft later compares against
        // exactly what the composer held.
        val draft = composer.value
        val text = draft.trim()
        if (text.isEmpty()) return
        val self = session.selfId ?: return
        val mode = composing.value
        // submitting blocks a second send until the first finishes. The finally block always
        // resets it.
        if (submitting) return
        submitting = true
        val epoch = session.generation
        val selectedChatRevision = draftRevision
        viewModelScope.launch {
            try {
                // send is treated as accepted when it returns a non-empty id. An edit reports
                // success directly as a Boolean.
                val accepted = when (mode) {
                    is Composing.New -> messages.send(id, self, text).isNotEmpty()
                    is Composing.Reply -> messages.send(id, self, text, mode.to.id).isNotEmpty()
                    is Composing.Edit -> messages.edit(mode.message.id, text)
                }
                // A result for another account, session or chat leaves the current composer alone.
                if (accepted && session.isCurrent(self, epoch) && id == chatId.value) {
                    // A confirmed edit is not a composer draft. Restoring the original
                    // unsaved input/reply prevents a successful save from clearing it.
                    if (composer.value == draft && composing.value == mode &&
                        draftRevision == selectedChatRevision
                    ) {
                        // The stored draft is cleared only if it still equals the sent text, so a
                        // draft that was changed in the meantime survives.
                        if (mode !is Composing.Edit) {
                            drafts.clearIfMatches(self, epoch, id, draft)
                        }
                        finishComposer(mode, id)
                    }
                }
            } finally { submitting = false }
        }
    }

    fun sendMedia(file: File, mimeType: String?, marker: MediaMarker = MediaMarker.None) {
        // Only one upload runs at a time. The trimmed composer text becomes the caption, and the
        // mode, chat, account, generation and mediaScope are frozen into the draft.
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        val owner = session.selfId ?: return
        if (paging.value.uploading) return
        sendMediaDraft(MediaDraft(file, mimeType, marker, composer.value.trim(), composing.value, id, owner, session.generation, mediaScope), true)
    }

    fun retryMedia() {
        // A failed draft is retried only while it still matches the open chat, the account, the
        // generation and the media scope. Otherwise it is dropped. The retry leaves the composer
        // untouched.
        val draft = paging.value.failedMedia ?: return
        val current = chatId.value
        if (!draft.matches(current, session.selfId.orEmpty(), session.generation, mediaScope)) {
            discardMedia(); return
        }
        sendMediaDraft(draft, clearComposer = false)
    }

    fun discardMedia() {
        // Discard is available only while no upload is running.
        if (paging.value.uploading) return
        paging.update { it.copy(mediaError = false, failedMedia = null) }
    }

    private var activeMedia: MediaDraft? = null

    /**
     * Raising mediaScope makes every existing MediaDraft fail matches, so a cancelled upload's
     * catch and finally blocks no longer touch paging.
     */
    internal fun invalidateMediaScope() {
        mediaScope += 1
        mediaSendJob?.cancel()
        mediaSendJob = null
        activeMedia = null
        paging.update { it.copy(uploading = false, mediaError = false, failedMedia = null) }
    }

    private var mediaSendJob: Job? = null
    /**
     * Counts invalidations. Each MediaDraft records the value that was current when it was
     * created.
     */
    internal var mediaScope = 0L

    private fun sendMediaDraft(draft: MediaDraft, clearComposer: Boolean) {
        if (paging.value.uploading) return
        // Block concurrent file opens before crossing the repository suspension.
        paging.update { it.copy(uploading = true, mediaError = false, failedMedia = null) }
        activeMedia = draft
        // The composer text and revision are captured now, so the composer is cleared after
        // success only if the user has not typed since.
        val originalText = composer.value
        val selectedChatRevision = draftRevision
        mediaSendJob = viewModelScope.launch {
            try {
                // A reply marker belongs to the immutable draft snapshot. Editing the
                // composer while this file path is active must not redirect the upload.
                val replyTo = (draft.mode as? Composing.Reply)?.to?.id
                // Every argument comes from the draft snapshot, not from the live composer or
                // chat.
                val result = media.send(draft.chatId, draft.owner, draft.file, draft.mimeType, draft.caption, draft.marker, replyTo)
                // Results are applied only when the draft still belongs to the current chat,
                // account, generation and scope.
                if (draft.matches(chatId.value, session.selfId.orEmpty(), session.generation, mediaScope)) {
                if (result is MediaSendResult.Sent && clearComposer &&
                    // Never clear newly typed text or a different reply/edit context.
                    composer.value == originalText && composing.value == draft.mode &&
                    draftRevision == selectedChatRevision
                ) {
                    if (draft.mode !is Composing.Edit) {
                        drafts.clearIfMatches(draft.owner, draft.epoch, draft.chatId, originalText)
                    }
                    finishComposer(draft.mode, draft.chatId)
                }
                // UploadFailed keeps the draft for retryMedia. Any other result clears both the
                // error and the stored draft.
                paging.update { it.copy(mediaError = result is MediaSendResult.UploadFailed, failedMedia = if (result is MediaSendResult.UploadFailed) draft else null) }
                }
            } catch (error: CancellationException) {
                // Cancellation, for example from invalidateMediaScope, is rethrown instead of
                // being recorded as a media error.
                throw error
            } catch (error: Exception) {
                // Any other exception keeps the draft for retry, but only if it still belongs to
                // the current scope.
                if (draft.matches(chatId.value, session.selfId.orEmpty(), session.generation, mediaScope)) {
                    paging.update { it.copy(mediaError = true, failedMedia = draft) }
                }
            } finally {
                // uploading is cleared only for a draft still in scope. After invalidation the
                // flag was already reset, and a newer upload's flag must stay set.
                if (draft.matches(chatId.value, session.selfId.orEmpty(), session.generation, mediaScope)) paging.update { it.copy(uploading = false) }
            }
        }
    }

    internal fun reportMutationError(message: String) {
        // The text and resource forms exclude each other. Setting one nulls the other.
        paging.update { it.copy(mutationError = message, mutationErrorRes = null) }
    }

    internal fun reportMutationError(@StringRes messageRes: Int) {
        paging.update { it.copy(mutationError = null, mutationErrorRes = messageRes) }
    }

    fun clearMutationError() {
        paging.update { it.copy(mutationError = null, mutationErrorRes = null) }
    }

    // Returns whether the message could be loaded into the open chat.
    suspend fun preloadMessage(messageId: String): Boolean {
        // The currently open chat id is used, which is empty when no chat is open.
        val current = chatId.value
        return messages.loadAround(current, messageId)
    }

    /**
     * The chat id is passed in, so the search need not target the open chat.
     */
    suspend fun searchMessages(id: String, query: String): Result<List<Message>> {
        return messages.search(id, query)
    }

    suspend fun sharedMedia(id: String): Result<List<Message>> {
        return messages.media(id)
    }

    fun clearMediaError() {
        // Only the visible error is hidden. failedMedia stays, so retryMedia still works.
        paging.update { it.copy(mediaError = false) }
    }

    fun retry(localId: String) {
        viewModelScope.launch { messages.retry(localId) }
    }

    /** Allows a failed delivery to leave the cache only as a draft in the correct account. */
    fun recoverToComposer(localId: String) {
        // Recovery needs an open chat and an account. The chat id is captured because the user may
        // switch chats while recover runs.
        val current = chatId.value.takeIf(String::isNotEmpty) ?: return
        val owner = session.selfId ?: return
        val epoch = session.generation
        viewModelScope.launch {
            // A network round trip must not make a later user-edited draft authoritative.
            val recovered = messages.recover(localId) ?: return@launch
            // A recovery that finishes under another account or session is dropped.
            if (!session.isCurrent(owner, epoch)) return@launch
            // The text goes into the live composer only when the same chat is still open and not
            // in edit mode. Otherwise it is written to that chat's cached draft.
            val selected = chatId.value == current && composing.value !is Composing.Edit
            val currentText = if (selected) composer.value else drafts.cached(owner, current)
            // Recovered text is appended on a new line after any existing draft. "hello" plus
            // recovered "world" gives "hello\nworld".
            val nextRecovered = if (currentText.isBlank()) recovered else "$currentText\n$recovered"
            // Going through onComposerText also saves the draft and announces typing for the
            // merged text.
            if (selected) onComposerText(nextRecovered)
            else drafts.edit(owner, epoch, current, nextRecovered)
        }
    }

    fun startReply(message: Message) {
        // Leaving edit mode first puts the chat's saved draft back, so the edited message text is
        // not kept as the reply text.
        if (composing.value is Composing.Edit) restoreDraft()
        composing.value = Composing.Reply(message)
    }

    fun startEdit(message: Message) {
        // Editing intentionally suppresses typing; clear the already-announced state.
        messages.typing(chatId.value, false)
        composing.value = Composing.Edit(message)
        composer.value = message.content
    }

    fun cancelComposing() {
        // Leaving edit mode reloads the saved draft. Leaving a reply keeps the composer text.
        if (composing.value is Composing.Edit) restoreDraft()
        composing.value = Composing.New
    }

    private fun restoreDraft() {
        // Falls back to an empty composer when signed out or when the chat has no cached draft.
        composer.value = session.selfId
            ?.let { drafts.cached(it, chatId.value) }
            .orEmpty()
    }

    internal fun finishComposer(mode: Composing, id: String) {
        if (mode is Composing.Edit) restoreDraft() else {
            // Raising draftRevision makes any in-flight send or upload that captured the old
            // revision leave the composer alone.
            draftRevision++
            composer.value = ""
        }
        composing.value = Composing.New
        messages.typing(id, false)
    }

    fun delete(messageIds: Set<String>, scope: MessageDeleteScope) {
        val owner = session.selfId ?: return
        val id = chatId.value.takeIf(String::isNotEmpty) ?: return
        // Every requested id must be loaded in the displayed state for this account and chat. Two
        // ids with only one loaded gives a size of 1 against 2, so nothing happens.
        val loadedSelection = state.value.messages.filter { it.id in messageIds }
        if (state.value.selfId != owner || state.value.chatId != id ||
            loadedSelection.size != messageIds.size || loadedSelection.isEmpty()) return
        // Only messages in the Sent delivery state can be deleted. Local pending or failed
        // messages are refused.
        if (loadedSelection.any { it.delivery != DeliveryState.Sent }) return
        // Deleting for everyone is allowed only when every selected message was sent by the
        // current account.
        if (scope == MessageDeleteScope.All && loadedSelection.any { it.senderId != owner }) return
        // Settle any earlier pending deletion before starting a new one.
        commitPendingDelete()
        val pending = PendingMessageDeletion(
            ids = messageIds,
            scope = scope,
            owner = owner,
            epoch = session.generation,
            chatId = id,
        )
        paging.update { it.copy(deletion = pending) }

        // deletionUndoWindow gets a callback for each remaining-seconds update, applied only while
        // the deletion still matches, and a completion callback that commits it.
        deleteCountdown = viewModelScope.launch {
            deletionUndoWindow(
                { left ->
                    if (pending.matches(session.selfId, session.generation, chatId.value)) {
                        // The countdown value shown on the card is updated only while the deletion
                        // matches the current account, epoch and chat.
                        paging.update { it.copy(deletion = pending.copy(secondsLeft = left)) }
                    }
                },
                { commitPendingDelete() },
            )
        }
    }

    fun undoDelete() {
        val pending = paging.value.deletion
        // A deletion that is already being committed cannot be undone.
        if (pending?.secondsLeft == 0 &&
            session.isCurrent(pending.owner, pending.epoch)
        ) return
        // Cancelling the countdown keeps its completion callback from committing the deletion
        // after an undo.
        deleteCountdown?.cancel()
        deleteCountdown = null
        paging.update { it.copy(deletion = null) }
    }

    private fun commitPendingDelete() {
        val pending = paging.value.deletion ?: return
        // Zero seconds left means the commit has already started.
        if (pending.secondsLeft == 0) return
        deleteCountdown?.cancel()
        deleteCountdown = null
        // Drop the deletion instead of committing it for another account or session epoch.
        if (!session.isCurrent(pending.owner, pending.epoch)) {
            // Through undoDelete, a deletion from another account or epoch is only cleared, never
            // sent.
            undoDelete(); return
        }
        // Disable the card immediately; server state is reconciled after the response.
        val committing = pending.copy(secondsLeft = 0)
        paging.update { it.copy(deletion = committing) }
        // On completion the deletion is cleared only if paging still holds this exact committing
        // instance, so a newer deletion started meanwhile survives.
        viewModelScope.launch {
            if (!pending.matches(session.selfId, session.generation, chatId.value)) return@launch
            // On failure the affected messages are refreshed first. The error is shown only if the
            // deletion still belongs to the current session and chat.
            suspend fun reportFailure() {
                if (!pending.matches(session.selfId, session.generation, chatId.value)) return
                messages.refreshIfKnown(pending.chatId, pending.ids)
                if (pending.matches(session.selfId, session.generation, chatId.value)) {
                    reportMutationError(ru.welvetec.android.R.string.chat_delete_failed)
                }
            }
            runCatching {
                when (pending.scope) {
                    MessageDeleteScope.Me -> messages.delete(pending.ids.toList())
                    MessageDeleteScope.All -> messages.deleteForAll(pending.ids.toList())
                }
            }.onSuccess { response ->
                // The response lists the messages the server confirmed deleted.
                val confirmed = response.map { it.messageId }.distinct()
                if (confirmed.size == pending.ids.size) return@onSuccess
                messages.refreshIfKnown(pending.chatId, pending.ids)
                if (!pending.matches(session.selfId, session.generation, chatId.value)) return@launch
                // A partial result reports an error only for deleting for oneself. Deleting for
                // everyone only refreshes the messages.
                if (pending.scope == MessageDeleteScope.Me) reportMutationError(ru.welvetec.android.R.string.chat_delete_failed)
            }.onFailure { reportFailure() }
        }.invokeOnCompletion { paging.update { if (it.deletion === committing) it.copy(deletion = null) else it } }
    }

    private var deleteCountdown: Job? = null
    /**
     * Set only by send, and reset in its finally block.
     */
    internal var submitting = false
    /**
     * Return the reply target or the edited message when the mode is that case, and null
     * otherwise.
     */
    private fun Composing.replyTargetOrNull(): Message? = (this as? Composing.Reply)?.to
    private fun Composing.editTargetOrNull(): Message? = (this as? Composing.Edit)?.message

    fun openMention(username: String, onResolved: (String) -> Unit) {
        // Username is untrusted message text. Reject unrelated punctuation and
        // overlong values before it reaches a lookup.
        if (!username.matches(Regex("[A-Za-z0-9_.]{2,32}"))) return
        val owner = session.selfId ?: return
        val epoch = session.generation
        val currentChatId = chatId.value
        // A lookup is done only when the displayed state belongs to this account and chat.
        if (state.value.selfId != owner || state.value.chatId != currentChatId) return

        // Resolve from the loaded chat members first to avoid a network lookup.
        val localMember = state.value.summary?.members
            .orEmpty()
            .firstOrNull { it.username.equals(username, ignoreCase = true) }
        // Members of the loaded chat are matched case-insensitively, and the callback runs
        // synchronously.
        if (localMember != null) { onResolved(localMember.id); return }

        viewModelScope.launch {
            // A failed lookup becomes null, so nothing is resolved and no error is shown.
            val user = runCatching { usersApi.byUsername(username) }.getOrNull()
            // The callback is not invoked once the account, epoch or chat has changed.
            if (owner != session.selfId || epoch != session.generation || currentChatId != chatId.value) return@launch
            user?.let { onResolved(it.id) }
        }
    }

    // Saves notification settings for the chat identified by `id`.
    fun updateNotifications(id: String, request: NotificationsRequest) {
        // Settings can be saved only for the chat that is open. The account and epoch are captured
        // to validate the error report.
        val owner = session.selfId ?: return
        val epoch = session.generation
        if (id != chatId.value) return
        viewModelScope.launch {
            // Cancellation is rethrown. Other failures are reported only while the same chat and
            // session are current.
            try { chats.updateNotifications(id, request) }
            catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                if (id == chatId.value && session.isCurrent(owner, epoch)) reportMutationError(ru.welvetec.android.R.string.chat_alerts_save_failed)
            }
        }
    }

    fun togglePin(message: Message) {
        viewModelScope.launch {
            // The new pin state is the inverse of the flag on the passed message, so it depends on
            // how fresh that message is.
            val ok = messages.setPinned(message.id, !message.isPinned)
            // Checks whether it succeeded.
            if (!ok) reportMutationError("Не удалось изменить закрепление")
        }
    }

    // Toggles a reaction. If the user's own reaction with the same emoji is present, it
    // removes it; otherwise it adds a new one.
    fun toggleReaction(message: Message, emoji: String) {
        val self = session.selfId ?: return
        // The check uses the passed message's reactions. Other users' reactions with the same
        // emoji do not count as the user's own.
        val mine = message.reactions.any { it.emoji == emoji && it.userId == self }
        viewModelScope.launch {
            val ok = if (mine) messages.removeReaction(message.id, emoji) else messages.addReaction(message.id, emoji)
            if (!ok) reportMutationError(ru.welvetec.android.R.string.chat_reaction_failed)
        }
    }

    fun leave(chat: String) {
        // Navigation can deliver this late. Only tear down the chat still installed here.
        if (chat != chatId.value) return
        draftRequest?.cancel()
        // Cancelling an edit puts the chat's saved draft back into the composer.
        if (composing.value is Composing.Edit) cancelComposing()
        commitPendingDelete()
        invalidateMediaScope()
        if (chat.isNotEmpty()) messages.typing(chat, false)
    }

    /**
     * A deletion with secondsLeft == 0 is being committed. mutationError and mutationErrorRes are
     * set so that at most one of them is non-null.
     */
    internal data class PagingState(val loading: Boolean = false, val hasMore: Boolean = true, val offline: Boolean = false, val uploading: Boolean = false, val mediaError: Boolean = false, val failedMedia: MediaDraft? = null, val mutationError: String? = null, @StringRes val mutationErrorRes: Int? = null, val deletion: PendingMessageDeletion? = null)
    internal data class Editing(val mode: Composing, val paging: PagingState, val connection: ru.welvetec.core.network.socket.SocketState, val typing: Set<String>, val internetAvailable: Boolean)
    // Shared preview requests keyed by URL, reused while they are pending or finished.
    internal val linkPreviewCache = LinkedHashMap<String, Deferred<LinkPreview>>()
    // Account and session epoch the preview cache belongs to.
    internal var linkPreviewOwner: Pair<String, Long>? = null
    /**
     * At most three link preview requests run at once. Extra deferreds wait here.
     */
    private val linkPreviewPermits = kotlinx.coroutines.sync.Semaphore(3)
    /**
     * Raised on every saved composer change and every non-edit finishComposer.
     */
    internal var draftRevision = 0L

    /**
     * Wraps commitPendingDelete as a function object.
     */
    private inner class CommitPendingDeleteAction : () -> Unit {
        override fun invoke() = commitPendingDelete()
    }

    /**
     * Sends each payload in order and ignores every result, so a rejected payload does not stop
     * the later ones and no error is reported.
     */
    fun forward(payloads: List<String>, toChatId: String) {
        val selfId = session.selfId
        viewModelScope.launch {
            for (payload in payloads) {
                messages.send(toChatId, selfId, payload)
            }
        }
    }

}
