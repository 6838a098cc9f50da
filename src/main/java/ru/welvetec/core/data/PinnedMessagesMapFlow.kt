/*
 * Maps a pinned-row flow to model lists lazily: each collect wraps the downstream collector in a
 * new PinnedMessagesMapCollector.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.database.MessageEntity
import ru.welvetec.core.model.Message

class PinnedMessagesMapFlow(
    private val source: Flow<List<MessageEntity>>
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(PinnedMessagesMapCollector(collector))
    }
}
