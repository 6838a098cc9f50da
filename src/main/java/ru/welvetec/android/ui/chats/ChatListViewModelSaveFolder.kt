/*
 * Saves one folder through discovery under the given account and generation, and calls onSaved
 * afterwards only if the session is still current. A failure becomes a folderError message chosen
 * by HTTP status. folderBusy is reset in the finally block after success, failure or cancellation,
 * again only for a current session.
 */
package ru.welvetec.android.ui.chats

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import retrofit2.HttpException

import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.auth.withAccount

@Suppress("unused")
private class ChatListViewModelSaveFolder(private val account: String, private val generation: Long, private val viewModel: ChatListViewModel, private val onSaved: () -> Unit, private val folder: ChatFolder) {
    suspend fun invokeSuspend() {
        try {
            withAccount(account, generation) { viewModel.discovery.saveFolder(folder) }
            if (viewModel.session.isCurrent(account, generation)) {
                onSaved()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (viewModel.session.isCurrent(account, generation)) {
                // 409 means the folders were changed concurrently elsewhere.
                val message = if ((error as? HttpException)?.code() == 409)
                    "Папки изменены на другом устройстве. Обновите и повторите."
                else
                    "Не удалось сохранить папку"
                viewModel.discoveryState.update {
                    it.copy(
                        folderError = message
                    )
                }
            }
        } finally {
            if (viewModel.session.isCurrent(account, generation)) {
                viewModel.discoveryState.update { it.copy(folderBusy = false) }
            }
        }
    }
}
