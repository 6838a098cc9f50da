/*
 * Looks up the direct chat with one user under the given account and generation, then passes the
 * chat id to onOpen, records an error message, or does nothing if the session has moved on. The
 * loading flag is cleared last, after success, failure or cancellation, whenever the session is
 * still current.
 */
package ru.welvetec.android.ui.chats

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.auth.withAccount

@Suppress("unused")
private class ChatListViewModelOpenDirect(private val account: String, private val generation: Long, private val viewModel: ChatListViewModel, private val onOpen: (String) -> Unit, private val userId: String) {
    suspend fun invokeSuspend() {
        // UI state is only touched while the same account session is still current.
        try {
            val chat: ChatSummary = withAccount(account, generation) { viewModel.discovery.direct(userId) }
            if (viewModel.session.isCurrent(account, generation)) onOpen(chat.id)
        } catch (error: CancellationException) {
            // Rethrowing lets coroutine cancellation pass through instead of being shown as a
            // failed open.
            throw error
        } catch (error: Exception) {
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel.discoveryState.update {
                    it.copy(
                        error = "Не удалось открыть чат. Повторите попытку."
                    )
                }
            }
        } finally {
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel.discoveryState.update { it.copy(loading = false) }
            }
        }
    }
}
