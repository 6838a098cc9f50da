/*
 * Serializable TURN login data; expiresAt defaults to 0 and ttl to 3600 when absent.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentials(
    val username: String,
    val credential: String,
    val urls: List<String>,
    val expiresAt: Long = 0,
    val ttl: Int = 3_600
)
