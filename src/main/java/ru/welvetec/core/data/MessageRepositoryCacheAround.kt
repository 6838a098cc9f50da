/*
 * Caches each message of a window under the given owner through cacheDelivered.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.Message

internal suspend fun MessageRepository.cacheAround(
    window: List<Message>, owner: String,
) {
    window.forEach { cacheDelivered(it, owner) }
}
