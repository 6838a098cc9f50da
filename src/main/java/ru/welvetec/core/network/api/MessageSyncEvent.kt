/*
 * Serializable event record that keeps payload as an untyped JsonElement; messageId defaults to
 * null when absent.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class MessageSyncEvent(
    val sequence: String,
    val type: String,
    val messageId: String? = null,
    val payload: JsonElement,
    val createdAt: String,
)
