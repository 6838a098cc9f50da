/*
 * Streams a chat's stored messages for one owner into a collector, each emission sorted by
 * toSortedModels.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import ru.welvetec.core.model.Message

/** Поток сообщений чата, отфильтрованный текущим владельцем. */
internal suspend fun MessageRepository.emitChatMessages(
    collector: FlowCollector<List<Message>>,
    owner: String?, chatId: String,
) {
    // A null owner is queried as an empty string; distinctUntilChanged skips re-sorting when the
    // DAO re-emits identical rows, and emitAll suspends while the DAO flow stays open.
    collector.emitAll(
        messageDao.observeChat(chatId, owner.orEmpty()).distinctUntilChanged().map { rows ->
            toSortedModels(rows)
        },
    )
}
