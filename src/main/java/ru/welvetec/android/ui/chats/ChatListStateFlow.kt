/*
 * Turns a flow of strings into a flow of ChatListUiState lazily: each collect runs the upstream
 * through ChatListStateCollector, giving one state per string.
 */
package ru.welvetec.android.ui.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatListStateFlow(private val upstream: Flow<String>) : Flow<ChatListUiState> {
    override suspend fun collect(collector: FlowCollector<ChatListUiState>) {
        upstream.collect(ChatListStateCollector(collector))
    }
}
