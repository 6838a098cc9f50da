/*
 * Conversation events tagged with account and session generation: an incoming message, or a chat
 * read mark whose time may be null.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.Message

sealed interface ConversationEvent {
    val account: String
    val generation: Long
    data class Incoming(override val account: String, override val generation: Long, val message: Message) : ConversationEvent
    data class Read(override val account: String, override val generation: Long, val chatId: String, val at: String?) : ConversationEvent
}
