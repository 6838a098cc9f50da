/*
 * Converts each emitted list of entity rows to models on the collecting thread and forwards it;
 * PinnedMessagesMapFlow creates one per collection.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.database.MessageEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.Message

class PinnedMessagesMapCollector<T>(
    private val collector: FlowCollector<List<Message>>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val messages = (value as List<MessageEntity>).map { it.toModel() }
        collector.emit(messages)
    }
}
