package ru.welvetec.core.data

import ru.welvetec.core.model.Message

/** Кэш истории: каждое сообщение сохраняется через cacheDelivered. */
internal suspend fun MessageRepository.cacheHistory(
    messages: List<Message>, owner: String,
) {
    // Stored one by one in list order; an empty list stores nothing.
    messages.forEach { cacheDelivered(it, owner) }
}
