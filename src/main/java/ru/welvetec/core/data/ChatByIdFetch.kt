/*
 * Fetches one chat's summary by id straight from the repository's chats API.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary

internal class ChatByIdFetch(private val repository: ChatRepository, private val chatId: String) {
    suspend fun load(): ChatSummary = repository.chatsApi.byId(chatId)
}
