/*
 * Serializable record pairing a Message with a chat identifier string.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable
import ru.welvetec.core.model.Message

@Serializable
data class MessageSearchHit(
    val chatId: String,
    val message: Message,
)
