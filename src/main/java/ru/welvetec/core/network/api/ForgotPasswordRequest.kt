/*
 * Serializable payload carrying only an email address for the forgot-password request.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(val email: String)
