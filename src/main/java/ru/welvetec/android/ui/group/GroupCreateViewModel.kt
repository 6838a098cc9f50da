/*
 * Holds the form state for creating a group or channel and updates it from UI events. Each setter
 * replaces the immutable GroupCreateUiState held in one MutableStateFlow. setQuery runs a
 * debounced user search, toggle edits the picked list, and create submits the group. Both network
 * paths read selfId and generation before launching and pass them to withAccount. Each path then
 * drops its outcome if the session has moved on, so an account switch mid-request never writes
 * stale data.
 */
package ru.welvetec.android.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.welvetec.core.data.GroupRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.withAccount

/** ViewModel создания группы/канала. */
@HiltViewModel
class GroupCreateViewModel @Inject constructor(
    private val groups: GroupRepository,
    private val usersApi: UsersApi,
    private val session: SessionRepository,
) : ViewModel() {

    /** Лимит длины названия. */
    private companion object {
        /**
         * Longer names are truncated in setName rather than rejected, so a 70-character paste
         * keeps its first 64 characters.
         */
        const val NAME_LIMIT = 64
    }

    private val _state = MutableStateFlow(GroupCreateUiState())
    val state: StateFlow<GroupCreateUiState> = _state.asStateFlow()

    fun setName(value: String) { _state.value = _state.value.copy(name = value.take(NAME_LIMIT)) }
    fun setType(value: String) { _state.value = _state.value.copy(type = value) }

    /** Живой поиск по запросу (от 2 символов). */
    private var searchJob: Job? = null

    /**
     * Every call cancels the previous search and clears results first, so only the newest query
     * can fill the list. A query under 2 characters after trimming stops right after this reset.
     */
    fun setQuery(value: String) {
        searchJob?.cancel()
        _state.value = _state.value.copy(
            query = value,
            results = emptyList(),
            searching = false,
            searchFailed = false,
        )
        val trimmed = value.trim()
        if (trimmed.length < 2) return
        _state.value = _state.value.copy(searching = true)
        val owner = session.selfId ?: return
        val generation = session.generation
        // Because the next keystroke cancels this job during the delay, fast typing sends only the
        // last query to the server.
        searchJob = viewModelScope.launch {
            delay(300) // debounce: не бьём поиск на каждую букву
            _state.value = _state.value.copy(searching = true)
            try {
                // Поиск выполняется от имени аккаунта owner.
                val found = withAccount(owner, generation) { usersApi.search(trimmed) }
                // Результат устаревшего аккаунта/поколения не показываем.
                if (session.selfId != owner || session.generation != generation) return@launch
                // Себя в списке создания не показываем.
                _state.value = _state.value.copy(
                    results = found.filter { it.id != owner },
                    searching = false,
                )
            } catch (cause: CancellationException) {
                // Отмена — не ошибка поиска.
                throw cause
            } catch (_: Exception) {
                // An error is reported only while the same account and generation are active; a
                // failure from a stale session is discarded silently.
                if (session.isCurrent(owner, generation)) {
                    _state.value = _state.value.copy(searching = false, searchFailed = true)
                }
            }
        }
    }

    /** Тумблер участника по аккаунту. */
    fun toggle(user: User) {
        val cur = _state.value.picked
        // Membership is matched by id, not object equality, so toggling a re-fetched copy of an
        // already picked user removes that user.
        val next = if (cur.any { it.id == user.id }) cur.filter { it.id != user.id } else cur + user
        _state.value = _state.value.copy(picked = next)
    }

    fun create(onCreated: (chatId: String) -> Unit) {
        val s = _state.value
        if (!s.canCreate) return
        val owner = session.selfId ?: return
        val generation = session.generation
        // The request is built from the snapshot s, so edits made while busy are not included in
        // this submission.
        _state.value = s.copy(busy = true, failed = false)
        viewModelScope.launch {
            try {
                val chat = withAccount(owner, generation) {
                    groups.create(
                        s.name.trim(), null, s.type, s.picked.map { it.id },
                    )
                }
                // On a session change the result is dropped: state is left as is and onCreated is
                // not called.
                if (!session.isCurrent(owner, generation)) return@launch
                _state.value = _state.value.copy(
                    busy = false,
                    failed = chat == null,
                )
                // onCreated fires only for a non-null chat; null leaves the user on screen with
                // failed set.
                chat?.let { onCreated(it.id) }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation of viewModelScope ends the coroutine instead of
                // being shown as a failed creation.
                throw cause
            } catch (_: Exception) {
                // НЕ onCreated — не уходим с экрана: введённые название/участники
                // сохраняются, можно исправить и нажать ещё.
                if (session.isCurrent(owner, generation)) {
                    _state.value = _state.value.copy(busy = false, failed = true)
                }
            }
        }
    }
}
