/*
 * Serializable record describing a chat; when decoding, only chatId is required and every other
 * field has a default.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * If the data omits them, isGroup decodes as true and type as "simple".
 */
@Serializable
data class InvitePreview(
    val chatId: String,
    val name: String = "",
    val description: String? = null,
    val avatarUrl: String? = null,
    val isGroup: Boolean = true,
    val type: String = "simple",
    val memberCount: Int = 0,
    val ownerName: String = "",
    val ownerAvatar: String? = null,
)
