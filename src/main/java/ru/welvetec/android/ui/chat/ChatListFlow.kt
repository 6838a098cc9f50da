/*
 * Streams the signed-in user's chat summaries into the collector, and emits a single empty list
 * when nobody is signed in.
 */
package ru.welvetec.android.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import ru.welvetec.core.data.SessionState
import ru.welvetec.core.model.ChatSummary

internal suspend fun chatListFlow(collector: FlowCollector<List<ChatSummary>>, state: SessionState, model: ChatViewModel) {
    // Any state other than SignedIn, or a SignedIn whose user id is null, leaves selfId null and
    // selects the empty branch.
    val selfId = (state as? SessionState.SignedIn)?.user?.id
    val flow: Flow<List<ChatSummary>> =
        if (selfId != null) model.chats.observeChats(selfId).map { items -> items.map { it.summary } } else flowOf(emptyList())
    collector.emitAll(flow)
}
