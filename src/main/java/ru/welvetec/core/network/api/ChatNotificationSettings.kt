/*
 * Serializable per-chat notification state; muteUntil defaults to null when the JSON omits it.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ChatNotificationSettings(
    val chatId: String,
    val muted: Boolean,
    val muteUntil: String? = null,
    val mentionsOnly: Boolean,
    val showPreview: Boolean,
)
