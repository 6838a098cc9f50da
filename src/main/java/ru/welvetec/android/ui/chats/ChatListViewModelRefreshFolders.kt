/*
 * Refreshes chat folders through discovery under the given account and generation. The result
 * shows up only in folderError: it is cleared on success, set to a fixed message on failure, and
 * left untouched if the session is no longer current.
 */
package ru.welvetec.android.ui.chats

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.welvetec.core.network.auth.withAccount

@Suppress("unused")
private class ChatListViewModelRefreshFolders(private val account: String, private val generation: Long, private val viewModel: ChatListViewModel) {
    suspend fun invokeSuspend() {
        try {
            withAccount(account, generation) { viewModel.discovery.refreshFolders() }
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel.discoveryState.update { it.copy(folderError = null) }
            }
        } catch (error: CancellationException) {
            // Cancellation passes through, so it is never reported as a folder error.
            throw error
        } catch (error: Exception) {
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel.discoveryState.update { it.copy(folderError = "Не удалось загрузить папки") }
            }
        }
    }
}
