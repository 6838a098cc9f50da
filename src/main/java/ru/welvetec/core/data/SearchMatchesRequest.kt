/*
 * Fetches server-side search results for one chat and query through the repository's messages API.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.Message

internal class SearchMatchesRequest(
    private val repository: MessageRepository,
    private val chatId: String,
    private val query: String
) {
    suspend operator fun invoke(): List<Message> {
        return repository.messagesApi.search(chatId, query)
    }
}
