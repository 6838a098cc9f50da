/*
 * Serializable token reply: token must be present, while a missing chatId falls back to its
 * default.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class InviteTokenResponse(
    val token: String,
    val chatId: String = "",
)
