/*
 * Decoded invite-join payload with the chat id; alreadyMember becomes false when its key is
 * absent.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class InviteJoinResponse(
    val chatId: String,
    val alreadyMember: Boolean = false,
)
