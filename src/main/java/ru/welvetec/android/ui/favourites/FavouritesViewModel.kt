/*
 * Looks up the id of the saved chat for the account captured at construction and publishes it as
 * SavedChatState. load() does nothing if there is no account, if a lookup is already running, or
 * if session.isCurrent rejects the captured owner and generation. Otherwise it sets loading and
 * launches one lookup, and drops the result if that same check fails once the lookup returns.
 */
package ru.welvetec.android.ui.favourites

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
import ru.welvetec.core.data.ChatRepository
import ru.welvetec.core.data.SessionRepository

/** Resolves the id of the saved chat shown under "Избранное". */
@HiltViewModel
class FavouritesViewModel @Inject constructor(
    private val chats: ChatRepository,
    private val session: SessionRepository,
) : ViewModel() {
    /**
     * Both values are read once, so later session changes are seen only through isCurrent.
     */
    private val account = session.selfId
    private val generation = session.generation

    private val _state = MutableStateFlow(SavedChatState())
    val state: StateFlow<SavedChatState> = _state.asStateFlow()
    private var request: Job? = null

    fun load() {
        val owner = account ?: return
        if (request?.isActive == true || !session.isCurrent(owner, generation)) return
        _state.value = _state.value.copy(loading = true)
        request = viewModelScope.launch {
            // A failed lookup leaves the id unset; cancellation still propagates.
            val id = try {
                chats.savedChat()?.id
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (!session.isCurrent(owner, generation)) return@launch
            // Replaces the whole state, so a failed lookup ends with chatId null and loading
            // false.
            _state.value = SavedChatState(chatId = id, loading = false)
        }
    }
}
