package ru.welvetec.android.ui.chats

import ru.welvetec.core.model.ChatSummary

/** Resolves a contact to its direct chat. */
private class DirectChatLoader(
    private val viewModel: ChatListViewModel,
    private val userId: String,
) {
    /**
     * Each call asks discovery again; the result is not cached here.
     */
    suspend fun loadChat(): ChatSummary {
        val chat = viewModel.discovery.direct(userId)
        return chat
    }
}
