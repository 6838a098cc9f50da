/*
 * Holds one chat message as a serializable record that can nest the message it replies to, with
 * attachments, reactions and a delivery state.
 */
package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * Every property except id has a default, so kotlinx decoding accepts input missing those keys;
 * delivery then falls back to Sent.
 */
@Serializable
data class Message(
    val id: String,
    val chatId: String = "",
    val senderId: String = "",
    val content: String = "",
    val isEdited: Boolean = false,
    val isPinned: Boolean = false,
    val replyToId: String? = null,
    val replyTo: Message? = null,
    val createdAt: String = "",
    val attachments: List<Attachment> = emptyList(),
    val reactions: List<Reaction> = emptyList(),
    val delivery: DeliveryState = DeliveryState.Sent,
    val localId: String? = null,
    val clientMessageId: String? = null,
)
