/*
 * Loads the saved chat's summary directly from the repository's chats API.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary

internal class SavedChatFetch(private val repository: ChatRepository) {
    suspend fun load(): ChatSummary = repository.chatsApi.saved()
}
