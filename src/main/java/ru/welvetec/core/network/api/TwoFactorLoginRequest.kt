/*
 * Serializable body that sends a challenge token together with the second-factor code.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorLoginRequest(
    val challengeToken: String,
    val code: String,
)
