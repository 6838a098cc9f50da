/*
 * Backs the chat list screen: the list itself comes from session.accountId through chatListState,
 * while search, folders, multi-chat inbox actions and single-chat writes are handled here. Two
 * mutable flows carry the shared state: discoveryState holds search, folder and error fields, and
 * _selection holds the chats chosen for a bulk action. Each asynchronous operation captures the
 * current account and generation before it launches, and publishes results only if
 * session.isCurrent still holds for that pair. A collector started in init watches the session;
 * when either value changes, it cancels running jobs and resets both flows.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.Instant
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welvetec.core.data.ChatDraftRepository
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.ConnectivityMonitor
import ru.welvetec.core.data.DiscoveryRepository
import ru.welvetec.core.data.RealtimeCoordinator
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.data.visibleFolders
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.FolderDocument
import ru.welvetec.core.network.api.NotificationsRequest
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.withAccount

/**
 * Id of the drafts folder, used by draftsFolder below.
 */
const val DRAFTS_FOLDER = "android:drafts"

/**
 * Computed once from an empty FolderDocument through visibleFolders, so it holds whatever that
 * function yields when no folders are stored.
 */
internal val offlineFolders = FolderDocument(0, emptyList()).visibleFolders()

/**
 * Built with the DRAFTS_FOLDER id, an empty string, three empty lists and the last argument set to
 * true.
 */
internal val draftsFolder = ChatFolder(DRAFTS_FOLDER, "", emptyList(), emptyList(), emptyList(), true)

/**
 * Blank queries match every chat. Otherwise the trimmed, lowercased query is searched as a
 * substring of the title seen by selfId, then of each member's username and display name; a null
 * display name never matches. For example, "  Ann " becomes "ann" and matches a member named
 * "joanna".
 */
internal fun ChatListItem.matches(query: String, selfId: String): Boolean {
    if (query.isBlank()) return true
    val normalized = query.trim().lowercase()
    if (summary.titleFor(selfId).lowercase().contains(normalized)) return true
    return summary.members.any { user: User ->
        user.username.lowercase().contains(normalized) || (user.displayName?.lowercase()?.contains(normalized) == true)
    }
}

@HiltViewModel
class ChatListViewModel @Inject constructor(
    internal val chats: ChatRepository,
    internal val session: SessionRepository,
    internal val realtime: RealtimeCoordinator,
    internal val discovery: DiscoveryRepository,
    internal val usersApi: UsersApi,
    internal val connectivity: ConnectivityMonitor,
    internal val drafts: ChatDraftRepository,
) : ViewModel() {
    /**
     * Job of the running bulk action from applyInboxAction; it is cancelled when the account
     * changes.
     */
    internal var inboxJob: Job? = null
    /**
     * Latest debounced search; each search call and each account change cancel it.
     */
    internal var searchJob: Job? = null
    /**
     * Compose state, so setting it both recomposes readers and feeds query; only this module can
     * set it, through onQuery.
     */
    var searchText by mutableStateOf("")
        internal set
    /**
     * snapshotFlow emits when searchText changes between snapshots, so rapid writes may be merged
     * into one emission.
     */
    internal val query: Flow<String> = snapshotFlow { searchText }
    /**
     * Search results, scope, folder choice and error texts; reset to defaults on account change.
     */
    internal val discoveryState = MutableStateFlow(DiscoveryUiState())
    /**
     * Chosen chat ids plus the running flag and result of a bulk action; while running is true,
     * selection edits are ignored.
     */
    internal val _selection = MutableStateFlow(InboxSelection())
    internal val selection: StateFlow<InboxSelection> = _selection.asStateFlow()
    /**
     * flatMapLatest rebuilds the list only when the account changes; [chatListState] builds it for
     * one account. WhileSubscribed(5_000) keeps the upstream alive for 5 s after the last
     * subscriber leaves.
     */
    val state: StateFlow<ChatListUiState> = session.accountId
        .flatMapLatest { selfId -> chatListState(selfId) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ChatListUiState())

    init {
        realtime.start()
        refresh()
        viewModelScope.launch {
            // Seeded with the values at start, so the first emission of session.state resets
            // nothing.
            var account = session.selfId
            var generation = session.generation
            // Drop per-account UI state whenever the signed-in account or its generation changes.
            session.state.collect {
                // The collected value is only a trigger; the current ids are read from session
                // each time.
                val nextAccount = session.selfId
                val nextGeneration = session.generation
                if (nextAccount != account || nextGeneration != generation) {
                    account = nextAccount
                    generation = nextGeneration
                    // Cancelling stops stale work early; the isCurrent checks inside those jobs
                    // would also drop their results.
                    searchJob?.cancel()
                    inboxJob?.cancel()
                    _selection.value = InboxSelection()
                    discoveryState.value = DiscoveryUiState()
                    // Reloads only when someone is signed in; a sign-out just leaves the cleared
                    // state.
                    if (nextAccount != null) refresh()
                }
            }
        }
    }

    fun refresh() {
        // Sync runs in its own coroutine, so the folder refresh starts without waiting for it.
        viewModelScope.launch { chats.sync() }
        refreshFolders()
    }

    fun onQuery(value: String) {
        // Sets the text and reruns the remote search at once; search does its own debounce.
        searchText = value
        search()
    }

    fun setSearchScope(scope: SearchScope) {
        // A scope change reruns search, which clears old results and, for the Chats scope,
        // requests nothing.
        discoveryState.update { it.copy(scope = scope) }
        search()
    }

    fun selectFolder(id: String) {
        // Folder switches are refused while a bulk action runs; otherwise the current selection is
        // dropped first.
        if (_selection.value.running) return
        clearSelection()
        discoveryState.update { it.copy(selectedFolder = id) }
    }

    internal fun toggleSelected(chatId: String) {
        // Only chats in the current list can be picked. Toggling adds a missing id and removes a
        // present one, so ids {a} becomes {} for a and {a, b} for b.
        if (state.value.items.none { it.summary.id == chatId }) return
        _selection.update { current ->
            if (current.running) current else current.copy(
                ids = if (chatId in current.ids) current.ids - chatId else current.ids + chatId,
            )
        }
    }

    internal fun clearSelection() {
        // While running, the state is kept so the flag and pending result survive.
        _selection.update { if (it.running) it else InboxSelection() }
    }

    internal fun forgetInboxResult(result: InboxResult) {
        // Clears only if the shown result is still the given one, so a newer result is not
        // dropped.
        _selection.update { if (it.result == result) it.copy(result = null) else it }
    }

    internal fun applyInboxAction(action: InboxAction) {
        // Account and generation are captured now; the job below uses them for withAccount and for
        // the final isCurrent check.
        val account = session.selfId ?: return
        val generation = session.generation
        val current = _selection.value
        // Refused while another action runs, or when the loaded list belongs to a different
        // account than the session.
        if (current.running || state.value.selfId != account) return
        val eligibleChatIds = state.value.items
            .filter { it.summary.id in current.ids && action.accepts(it) }
            .map { it.summary.id }
            .toSet()
        // Marking as read works offline; other actions need a connection.
        if (eligibleChatIds.isEmpty() || action != InboxAction.MarkRead && !connectivity.online.value) return
        // Marked running before launching, so a second call returns at the check above.
        _selection.value = current.copy(running = true, result = null)
        inboxJob = viewModelScope.launch {
            try {
                // Each chat is tried on its own, so one failure does not stop the rest. For
                // example, 5 eligible chats with 2 errors gives succeeded = 3 and failed = 2.
                val succeeded = eligibleChatIds.count { chatId ->
                    runCatching {
                        withAccount(account, generation) {
                            when (action) {
                                InboxAction.MarkRead -> chats.markRead(chatId, account, Instant.now().toString())
                                InboxAction.Archive -> chats.setArchived(chatId, true)
                                InboxAction.Unarchive -> chats.setArchived(chatId, false)
                                InboxAction.Delete -> chats.delete(chatId)
                            }
                        }
                    }.isSuccess
                }
                // A new InboxSelection clears ids and running in one step. If the session moved
                // on, the result is dropped and finally resets instead.
                if (session.isCurrent(account, generation)) {
                    _selection.value = InboxSelection(
                        result = InboxResult(
                            action = action,
                            completed = succeeded,
                            failed = eligibleChatIds.size - succeeded,
                        ),
                    )
                }
            } finally {
                // A published result is kept as is. Otherwise, as after cancellation or a session
                // change, ids and running are cleared.
                _selection.update { if (it.result != null) it else it.copy(ids = emptySet(), running = false, result = null) }
            }
        }
    }

    fun refreshFolders() {
        // Does nothing when signed out.
        val account = session.selfId ?: return
        val generation = session.generation
        viewModelScope.launch {
            // Both outcomes only touch folderError, and only for the same account and generation.
            runCatching { withAccount(account, generation) { discovery.refreshFolders() } }
                .onSuccess {
                    if (session.isCurrent(account, generation)) {
                        discoveryState.update { it.copy(folderError = null) }
                    }
                }
                .onFailure {
                    if (session.isCurrent(account, generation)) {
                        discoveryState.update { it.copy(folderError = "Не удалось загрузить папки") }
                    }
                }
        }
    }

    fun saveFolder(folder: ChatFolder, onSaved: () -> Unit) {
        // folderBusy blocks a second save until this one ends.
        if (discoveryState.value.folderBusy) return
        val account = session.selfId ?: return
        val generation = session.generation
        discoveryState.update { it.copy(folderError = null, folderBusy = true) }
        viewModelScope.launch {
            try {
                withAccount(account, generation) { discovery.saveFolder(folder) }
                if (session.isCurrent(account, generation)) {
                    // On success the saved folder becomes the selected one before onSaved runs.
                    discoveryState.update { it.copy(selectedFolder = folder.id, folderError = null) }
                    onSaved()
                }
            } catch (exception: CancellationException) { throw exception } catch (_: Exception) {
                if (session.isCurrent(account, generation)) discoveryState.update { it.copy(folderError = "Не удалось сохранить папку") }
            } finally {
                // An account change has already reset discoveryState, whose default folderBusy is
                // false, so skipping here leaves no stuck flag.
                if (session.isCurrent(account, generation)) discoveryState.update { it.copy(folderBusy = false) }
            }
        }
    }

    fun openDirect(userId: String, onOpen: (String) -> Unit) {
        // Shares the loading flag with search, so this is ignored while a search is pending or in
        // flight.
        if (discoveryState.value.loading) return
        val account = session.selfId ?: return
        val generation = session.generation
        discoveryState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val chat = withAccount(account, generation) { discovery.direct(userId) }
                // onOpen gets the chat id only if the session is unchanged.
                if (session.isCurrent(account, generation)) onOpen(chat.id)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (session.isCurrent(account, generation)) discoveryState.update {
                    it.copy(error = "Не удалось открыть диалог. Проверьте настройки конфиденциальности")
                }
            } finally {
                if (session.isCurrent(account, generation)) discoveryState.update { it.copy(loading = false) }
            }
        }
    }

    fun search() {
        // Cancelled first so a pending earlier search cannot publish after this one.
        searchJob?.cancel()
        val clean = searchText.trim()
        val scope = discoveryState.value.scope
        // Returns when signed out, after cancelling but before touching results.
        val account = session.selfId ?: return
        val generation = session.generation
        discoveryState.update { it.copy(users = emptyList(), messages = emptyList(), loading = false, error = null) }
        // The Chats scope needs no request, and short text is skipped: " a " trims to "a", length
        // 1, so only the results are cleared.
        if (scope == SearchScope.Chats || clean.length < 2) return
        // Set before the delay so loading shows during the debounce.
        discoveryState.update { it.copy(loading = true) }
        searchJob = viewModelScope.launch {
            // Debounce typing before querying.
            delay(300)
            discoveryState.update { it.copy(loading = true) }
            try {
                if (scope == SearchScope.Global) {
                    // The signed-in user is filtered out of the user results.
                    val users: List<User> = withAccount(account, generation) { usersApi.search(clean) }
                        .filter { it.id != account }
                    // Results for an old account or generation are discarded.
                    if (!session.isCurrent(account, generation)) return@launch
                    discoveryState.update { it.copy(users = users, loading = false) }
                } else {
                    // Any scope other than Chats and Global searches messages.
                    val messages = withAccount(account, generation) { searchMessages(clean) }
                    if (!session.isCurrent(account, generation)) return@launch
                    discoveryState.update { it.copy(messages = messages, loading = false) }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                if (session.isCurrent(account, generation)) discoveryState.update { it.copy(loading = false, error = "Поиск недоступен. Повторить") }
            }
        }
    }

    fun setPinned(chatId: String, pinned: Boolean) = write {
        chats.setPinned(chatId, pinned)
    }

    fun setArchived(chatId: String, archived: Boolean) = write {
        chats.setArchived(chatId, archived)
    }

    fun updateNotifications(chatId: String, request: NotificationsRequest) = write {
        chats.updateNotifications(chatId, request)
    }

    /**
     * Shared by the single-chat actions: it clears error, runs block under the captured account
     * and generation, and on failure sets an error text if the session is unchanged.
     */
    private fun write(block: suspend () -> Unit) {
        val account = session.selfId ?: return
        val generation = session.generation
        discoveryState.update { it.copy(error = null) }
        viewModelScope.launch {
            runCatching { withAccount(account, generation) { block() } }.onFailure {
                if (session.isCurrent(account, generation)) discoveryState.update { it.copy(error = "Действие сохранится после восстановления связи") }
            }
        }
    }

    fun markRead(chatId: String) {
        // Takes the account from the loaded list state, not the session, and returns when that
        // state has no account.
        val selfId = state.value.selfId ?: return
        viewModelScope.launch { chats.markRead(chatId, selfId, Instant.now().toString()) }
    }

    fun leave(chatId: String) = write { chats.leave(chatId) }

    fun delete(chatId: String) = write { chats.delete(chatId) }

    fun signOut() {
        // If the resulting session change alters selfId or generation, the collector in init
        // handles it.
        viewModelScope.launch { session.signOut() }
    }
}
