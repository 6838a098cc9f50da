package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * userId identifies the account that waits for its e-mail code.
 */
@Serializable
data class RegistrationResponse(
    val userId: String = "",
    val message: String? = null,
)
