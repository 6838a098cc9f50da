package ru.welvetec.core.data

import ru.welvetec.core.model.Message
import ru.welvetec.core.network.auth.withAccount

/** Все медиа чата, запрошенные от имени владельца. */
internal suspend fun MessageRepository.loadMedia(
    owner: String, generation: Long, chatId: String,
): List<Message> = withAccount(owner, generation) { messagesApi.media(chatId) }
