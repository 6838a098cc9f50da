/*
 * Runs block under the given account and generation. Cancellation is rethrown, while any other
 * exception sets discoveryState.error, but only if that session is still current.
 */
package ru.welvetec.android.ui.chats

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

import ru.welvetec.core.network.auth.withAccount

internal suspend fun ChatListViewModel.writeWithAccount(account: String, generation: Long, block: suspend () -> Unit) {
    try {
        withAccount(account, generation) { block() }
    } catch (error: CancellationException) {
        throw error
    } catch (exception: Exception) {
        if (session.isCurrent(account, generation)) {
            discoveryState.update { it.copy(error = "Не удалось изменить чат. Повторите попытку.") }
        }
    }
}
