package ru.welvetec.android.ui.chat

import java.util.concurrent.CancellationException

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withPermit

import ru.welvetec.android.R
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.network.api.LinkPreview
import ru.welvetec.core.network.api.sanitized
import ru.welvetec.core.network.auth.withAccount

class ChatViewModel(savedState: SavedStateHandle) : ViewModel() {
    init {
        viewModelScope.launch {
            session.sessionState.collect(SessionStateCollector())
        }
    }

    // Drops a pending deletion or media work that belongs to an account or session that is no longer current.
    private inner class SessionStateCollector : FlowCollector<SessionState> {
                override suspend fun emit(sessionState: SessionState) {
                    paging.value.deletion?.let { pending ->
                        if (!session.isCurrent(pending.owner, pending.epoch)) undoDelete()
                    }
                    (activeMedia ?: paging.value.failedMedia)?.let { work ->
                        if (!session.isCurrent(work.owner, work.epoch)) invalidateMediaScope()
                    }
                }
            }

    fun commitPendingDelete() {
        // With nothing pending this does nothing.
        val pending = paging.value.deletion ?: return
        viewModelScope.launch {
            var allDeleted = true
            try {
                for (id in pending.ids) {
                    // Stop once the account that scheduled the deletion is no longer the current one.
                    if (!session.isCurrent(pending.owner, pending.epoch)) return@launch
                    val deleted = withAccount(pending.owner, pending.epoch) {
                        messages.delete(id, pending.scope)
                    }
                    // A false result does not stop the loop; the remaining ids are still tried and
                    // one error is reported at the end.
                    if (!deleted) allDeleted = false
                }
                // The result is applied only while the same account, session generation and chat
                // are current; otherwise it is dropped silently.
                if (pending.matches(session.selfId, session.generation, chatId.value)) {
                    // Clears only if the pending set still has the same ids, so a deletion
                    // scheduled in the meantime stays pending.
                    paging.update { state ->
                        if (state.deletion?.ids == pending.ids) state.copy(deletion = null) else state
                    }
                    if (!allDeleted) reportMutationError(R.string.message_delete_failed)
                }
            } catch (e: CancellationException) {
                // Rethrown before the generic catch, so cancelling the scope is not turned into a
                // delete-failed error.
                throw e
            } catch (e: Exception) {
                if (pending.matches(session.selfId, session.generation, chatId.value)) {
                    paging.update { state ->
                        if (state.deletion?.ids == pending.ids) state.copy(deletion = null) else state
                    }
                    reportMutationError(R.string.message_delete_failed)
                }
            }
        }
    }

    private inner class CommitPendingDeleteAction : () -> Unit {
        override fun invoke() = commitPendingDelete()
    }

    fun forward(payloads: List<String>, toChatId: String) {
        // Captured at call time, so every payload is sent for the account that was current when
        // forwarding started.
        val selfId = session.selfId
        viewModelScope.launch {
            for (payload in payloads) {
                messages.send(toChatId, selfId, payload)
            }
        }
    }

    suspend fun linkPreview(url: String): LinkPreview? {
        // Owner and generation are captured before the fetch so that a session change during it
        // can be detected.
        val owner = session.selfId
        val epoch = session.generation
        return coroutineScope {
            val request = async {
                // The permit limits how many preview fetches run at once.
                linkPreviewPermits.withPermit {
                    try {
                        val value = withAccount(owner, epoch) { discoveryApi.linkPreview(url) }
                        // A preview fetched for a previous session is discarded.
                        if (session.isCurrent(owner, epoch) && value != null) value.sanitized(url) else null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Any failure yields null, so the caller just gets no preview.
                        null
                    }
                }
            }
            request.await()
        }
    }
}
