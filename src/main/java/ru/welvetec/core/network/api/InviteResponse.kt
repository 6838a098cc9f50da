/*
 * Serializable invite payload; every field has a default, so JSON missing any of these keys still
 * decodes.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class InviteResponse(
    val token: String = "",
    val chatId: String? = null,
    val expiresAt: String? = null,
)
