/*
 * Serializable reply body; missing JSON keys fall back to ok true, already false and no message.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = true,
    val already: Boolean = false,
    val message: String? = null,
)
