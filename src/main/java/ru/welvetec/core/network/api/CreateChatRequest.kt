/*
 * Serializable body for creating a chat; optional name, type and description default to null.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateChatRequest(
    val memberIds: List<String>,
    val isGroup: Boolean,
    val name: String? = null,
    val type: String? = null,
    val description: String? = null,
)
