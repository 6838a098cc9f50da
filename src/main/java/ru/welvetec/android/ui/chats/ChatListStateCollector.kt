/*
 * Wraps each string it receives into a ChatListUiState with that string as the query and passes it
 * downstream.
 */
package ru.welvetec.android.ui.chats

import kotlinx.coroutines.flow.FlowCollector

internal class ChatListStateCollector(private val downstream: FlowCollector<ChatListUiState>) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        downstream.emit(ChatListUiState(query = value))
    }
}
