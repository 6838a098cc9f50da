/*
 * Wraps a flow of message rows so that collecting it routes every emission through
 * ObserveMessagesMapCollector, yielding model lists; nothing runs until collect is called.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.database.MessageEntity
import ru.welvetec.core.model.Message

class ObserveMessagesMapFlow(
    private val source: Flow<List<MessageEntity>>,
    private val repository: MessageRepository
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(ObserveMessagesMapCollector(collector, repository))
    }
}
