package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable
import ru.welvetec.core.model.User

/**
 * A missing refreshToken means the current one stays valid.
 */
@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val user: User? = null,
)
