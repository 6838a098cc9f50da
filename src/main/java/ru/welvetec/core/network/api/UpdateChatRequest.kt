/*
 * Serializable chat update body whose name, description and avatar URL each default to null.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatRequest(
    val name: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null,
)
