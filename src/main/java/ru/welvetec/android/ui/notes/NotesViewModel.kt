/*
 * Turns the messages of the account's saved chat into a searchable, sorted list of notes for the
 * screen. load finds the chat, starts a refresh and collects the message stream; each emission
 * goes through republish, which keeps the note messages, parses them, filters and sorts them into
 * the state. Edits are re-encoded by NoteCodec and sent back as message sends, edits or deletes.
 * The account and session generation are captured once, and every state write checks isCurrent so
 * that work begun for an earlier session cannot change the screen.
 */
package ru.welvetec.android.ui.notes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.ConnectivityMonitor
import ru.welvetec.core.data.MessageRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.Message
import ru.welvetec.core.network.auth.withAccount

@HiltViewModel
class NotesViewModel @Inject constructor(
    private val chats: ChatRepository,
    private val messages: MessageRepository,
    private val session: SessionRepository,
    private val connectivity: ConnectivityMonitor,
) : ViewModel() {
    /**
     * Read once at construction. If the session later changes, isCurrent stays false for the rest
     * of this view model's life.
     */
    private val owner: String? = session.selfId
    private val epoch: Long = session.generation
    private val isCurrent: Boolean get() = owner != null && session.isCurrent(owner, epoch)

    // Runs the block bound to the account this view model was created for; any failure marks the screen offline.
    private fun launchForAccount(block: suspend CoroutineScope.() -> Unit): Job? {
        val account = owner ?: return null
        if (!isCurrent) return null
        return viewModelScope.launch {
            try {
                withAccount(account, epoch) { block() }
                // Throws if the job was cancelled while the block ran, so the cancellation is
                // rethrown below and is not reported as offline.
                ensureActive()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // A failure that arrives after the account has changed leaves the state untouched.
                if (isCurrent) _state.value = _state.value.copy(loading = false, offline = true)
            }
        }
    }

    private val _state = MutableStateFlow(NotesUiState())
    val state: StateFlow<NotesUiState> = _state.asStateFlow()
    private var raw: List<Message> = emptyList()
    private var chatId: String? = null
    private var loadJob: Job? = null

    /**
     * Runs after the properties above it are initialised, because Kotlin runs initialisers in
     * textual order. If it were placed above _state, load would find _state still null.
     */
    init { load() }

    fun load() {
        // A second call is ignored while a load is still running, so only one collector of the
        // message stream exists at a time.
        if (loadJob?.isActive == true || !isCurrent) return
        _state.update { it.copy(loading = true, offline = false) }
        loadJob = launchForAccount {
            // If there is no saved chat, the screen shows offline and nothing is collected.
            val id = chats.savedChat()?.id ?: run {
                if (isCurrent) _state.update { it.copy(loading = false, offline = true) }
                return@launchForAccount
            }
            if (!isCurrent) return@launchForAccount
            chatId = id
            _state.update { it.copy(ready = true) }
            // The refresh runs as a child coroutine because the collect below suspends until the
            // job is cancelled.
            launch {
                if (!isCurrent) return@launch
                val page = messages.refresh(id)
                if (isCurrent) _state.update { it.copy(loading = false, offline = page.offline) }
            }
            messages.observeMessages(id).collect { list ->
                if (!isCurrent) return@collect
                raw = list
                republish()
                // Loading ends either when the refresh returns or when the cached stream first
                // contains a note, whichever comes first.
                if (_state.value.loading && list.any { NoteCodec.isNote(it.content) }) {
                    _state.update { it.copy(loading = false) }
                }
            }
        }
    }
    fun setQuery(value: String) { if (isCurrent) _state.update { it.copy(query = value) }; republish() }
    /**
     * Each call moves the sort one step through Updated, Title, Colour and back to Updated.
     */
    fun cycleSort() { if (isCurrent) _state.update { current -> current.copy(sort = when (current.sort) { NoteSort.Updated -> NoteSort.Title; NoteSort.Title -> NoteSort.Colour; NoteSort.Colour -> NoteSort.Updated }) }; republish() }
    fun toggleLayout() { if (isCurrent) _state.update { it.copy(grid = !it.grid) } }

    suspend fun create(body: String, meta: NoteMeta): Boolean {
        val id = chatId ?: return false
        val account = owner ?: return false
        if (!isCurrent) return false
        // A send counts as successful only when it returns a non-empty result.
        return messages.send(id, account, NoteCodec.encode(body, meta)).isNotEmpty()
    }

    suspend fun save(note: NoteItem, body: String, meta: NoteMeta): Boolean {
        // An unchanged note counts as saved without needing the network.
        if (note.body == body && note.meta == meta) return true
        if (!isCurrent || !connectivity.online.value) return false
        return messages.edit(note.messageId, NoteCodec.encode(body, meta))
    }

    suspend fun delete(note: NoteItem): Boolean {
        if (!isCurrent || !connectivity.online.value) return false
        return messages.delete(note.messageId)
    }
    /**
     * The result of save is ignored. The new pin state appears once the edited message comes back
     * through the stream.
     */
    fun togglePinned(note: NoteItem) { launchForAccount { save(note, note.body, note.meta.copy(pinned = !note.meta.pinned)) } }
    fun toggleCheck(note: NoteItem, lineIndex: Int) {
        val body = NoteCodec.toggleChecklistLine(note.body, lineIndex)
        // No edit is sent when toggling leaves the body unchanged.
        if (body != note.body) launchForAccount { save(note, body, note.meta) }
    }

    private fun republish() {
        val q = _state.value.query.trim()
        val sort = _state.value.sort
        // For example, the query " milk " is trimmed to "milk" and then matches, ignoring case, a
        // body "Buy MILK" or a tag "milkshake".
        val items = raw.filter { NoteCodec.isNote(it.content) }.map {
            val parsed = NoteCodec.parse(it.content)
            NoteItem(it.id, parsed.meta, parsed.body, it.createdAt, it.isEdited)
        }.filter { q.isEmpty() || it.body.contains(q, true) || it.meta.tags.any { tag -> tag.contains(q, true) } }
        val sorted = when (sort) {
            // Pinned notes always come first. In Colour order, a colour missing from
            // NoteColorOrder has index -1 and sorts before the listed ones.
            NoteSort.Updated -> items.sortedWith(compareByDescending<NoteItem> { it.meta.pinned }.thenByDescending { it.createdAt })
            // Titles are compared ignoring case, so "apple" sorts before "Banana".
            NoteSort.Title -> items.sortedWith(compareByDescending<NoteItem> { it.meta.pinned }.thenComparator { a, b -> a.title.compareTo(b.title, true) })
            NoteSort.Colour -> items.sortedWith(compareByDescending<NoteItem> { it.meta.pinned }.thenBy { NoteColorOrder.indexOf(it.meta.color) })
        }
        if (isCurrent) _state.update { it.copy(notes = sorted) }
    }
}
