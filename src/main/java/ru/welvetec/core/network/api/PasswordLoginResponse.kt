/*
 * Serializable password-login reply; every field defaults to null or false, so a body that omits
 * any key still decodes.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable
import ru.welvetec.core.model.User

@Serializable
data class PasswordLoginResponse(
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val user: User? = null,
    val needTwoFactor: Boolean = false,
    val challengeToken: String? = null,
)
