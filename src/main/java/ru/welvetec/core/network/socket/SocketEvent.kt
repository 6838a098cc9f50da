package ru.welvetec.core.network.socket

import kotlinx.serialization.json.JsonElement

/**
 * One inbound socket event. accountId is the account whose connection received it.
 */
data class SocketEvent(
    val name: String,
    val payload: JsonElement,
    val accountId: String?,
)
