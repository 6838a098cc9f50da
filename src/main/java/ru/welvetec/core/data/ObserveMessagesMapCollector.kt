/*
 * Converts each emitted list of message rows into models and forwards it to the wrapped collector;
 * ObserveMessagesMapFlow installs it.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector
import ru.welvetec.core.database.MessageEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.Message

class ObserveMessagesMapCollector<T>(
    private val collector: FlowCollector<List<Message>>,
    private val repository: MessageRepository
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val rows = value as List<MessageEntity>
        // Rows are mapped off the collecting thread.
        val messages = withContext(Dispatchers.Default) {
            rows.map { it.toModel() }
        }
        // Emission happens after withContext returns, so downstream receives the list back in the
        // collector's original context.
        collector.emit(messages)
    }
}
