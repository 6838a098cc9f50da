/*
 * Turns message rows into models ordered by creation time.
 */
package ru.welvetec.core.data

import ru.welvetec.core.database.MessageEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.Message

/**
 * Each row's key is computed once; rows sort by epochMillisOrMax(createdAt), and ties fall back to
 * the raw createdAt value.
 */
internal fun MessageRepository.toSortedModels(rows: List<MessageEntity>): List<Message> =
    rows.map { it to epochMillisOrMax(it.createdAt) }
        .sortedWith(compareBy({ it.second }, { it.first.createdAt }))
        .map { it.first.toModel() }
