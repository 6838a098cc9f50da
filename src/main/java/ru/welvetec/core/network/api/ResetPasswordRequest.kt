/*
 * Serializable value holding an email, a code and a password; none has a default, so all three are
 * required.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val password: String,
)
