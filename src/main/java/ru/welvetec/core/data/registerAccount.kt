/*
 * Builds a RegisterRequest from the given values and returns the RegistrationResponse from
 * authApi.register directly.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.RegisterRequest
import ru.welvetec.core.network.api.RegistrationResponse

/**
 * A null, empty or whitespace-only displayName is sent as null, so "  " becomes null while " Ann"
 * is kept unchanged.
 */
internal suspend fun SessionRepository.registerAccount(
    email: String,
    username: String,
    password: String,
    displayName: String?,
): RegistrationResponse = authApi.register(
    RegisterRequest(
        email = email,
        username = username,
        password = password,
        displayName = displayName?.takeIf { it.isNotBlank() },
    ),
)
