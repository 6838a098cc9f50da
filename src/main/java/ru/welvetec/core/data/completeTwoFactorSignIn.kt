/*
 * Sends the challenge token and code in one request to authApi.completeTwoFactor and returns its
 * AuthResponse as is.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.AuthResponse
import ru.welvetec.core.network.api.TwoFactorLoginRequest

internal suspend fun SessionRepository.completeTwoFactorSignIn(
    challenge: String,
    code: String,
): AuthResponse = authApi.completeTwoFactor(
    TwoFactorLoginRequest(
        challengeToken = challenge,
        code = code,
    ),
)
