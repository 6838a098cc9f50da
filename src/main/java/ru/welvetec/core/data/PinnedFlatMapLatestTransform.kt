/*
 * Supplies the inner flow for a pinned-messages switch: given the current owner, it forwards all
 * pinned rows for the fixed chat to the collector.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.welvetec.core.database.MessageEntity

class PinnedFlatMapLatestTransform(
    private val repository: MessageRepository,
    private val chatId: String
) {
    suspend operator fun invoke(collector: FlowCollector<List<MessageEntity>>, owner: String?) {
        // A missing owner is queried as an empty key.
        collector.emitAll(repository.messageDao.observePinned(chatId, owner.orEmpty()))
    }
}
