/*
 * Runs a chat search through the repository's messages API inside withAccount, passing the owner
 * and generation captured at construction; each call issues a new request.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.CoroutineScope
import ru.welvetec.core.model.Message
import ru.welvetec.core.network.auth.withAccount

internal class SearchMatchesTask(
    private val owner: String,
    private val generation: Long,
    private val repository: MessageRepository,
    private val chatId: String,
    private val query: String
) {
    suspend operator fun invoke(scope: CoroutineScope): List<Message> {
        return withAccount(owner, generation) {
            repository.messagesApi.search(chatId, query)
        }
    }
}
