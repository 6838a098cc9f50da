/*
 * Serializable request body carrying a user id and a verification code.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(
    val userId: String,
    val code: String,
)
