package ru.welvetec.android.ui.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.welvetec.core.data.GroupRepository
import ru.welvetec.core.data.SessionRepository
import ru.welvetec.core.network.auth.withAccount

@HiltViewModel
class InviteViewModel @Inject constructor(
    private val groups: GroupRepository,
    private val session: SessionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(InviteUiState())
    val state: StateFlow<InviteUiState> = _state.asStateFlow()
    /**
     * Captured once, so this model stays bound to the account and session generation it was
     * created under; with no selfId, load and join do nothing.
     */
    private val owner: String? = session.selfId
    private val epoch: Long = session.generation
    private fun isCurrent(): Boolean = owner != null && session.isCurrent(owner, epoch)

    /**
     * The in-flight [load]. A new call cancels it, so a slow response for an older token
     * cannot overwrite the state of the newer invite. Results are only applied while the
     * session still belongs to [owner] at [epoch].
     */
    private var loadJob: Job? = null
    fun load(token: String) {
        val id = owner ?: return
        // The session has changed: do not start a new load.
        if (!isCurrent()) return
        loadJob?.cancel()
        // Replaces the whole state, dropping the previous invite and invalid flag.
        _state.value = InviteUiState(loading = true)
        loadJob = viewModelScope.launch {
            try {
                val preview = withAccount(id, epoch) { groups.preview(token) }
                if (isCurrent()) _state.value = InviteUiState(preview = preview, loading = false, invalid = preview == null)
            } catch (c: CancellationException) {
                // Rethrown so a cancel from a newer load or from clearing the model is not
                // recorded as an error.
                throw c
            } catch (_: Exception) {
                if (isCurrent()) _state.value = InviteUiState(loading = false, invalid = true)
            }
        }
    }

    // Ignored while a join is already running or once the session has changed.
    fun join(token: String, onJoined: (String) -> Unit) {
        val id = owner ?: return
        if (_state.value.joining || !isCurrent()) return
        // Set before launching, so a repeated call sees joining and returns.
        _state.value = _state.value.copy(joining = true)
        viewModelScope.launch {
            try {
                val chatId = withAccount(id, epoch) { groups.join(token) }
                // Once the session has changed, neither the state nor onJoined is touched.
                if (!isCurrent()) return@launch
                // A null chatId counts as a failed join; copy keeps the loaded invite.
                _state.value = _state.value.copy(joining = false, invalid = chatId == null)
                if (chatId != null) onJoined(chatId)
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                if (isCurrent()) _state.value = _state.value.copy(joining = false, invalid = true)
            }
        }
    }
}
