/*
 * Sends the identifier and password as a LoginRequest to authApi.login and returns its
 * PasswordLoginResponse as is.
 */
package ru.welvetec.core.data

import ru.welvetec.core.network.api.LoginRequest
import ru.welvetec.core.network.api.PasswordLoginResponse

internal suspend fun SessionRepository.requestPasswordLogin(
    identifier: String,
    password: String,
): PasswordLoginResponse = authApi.login(
    LoginRequest(
        identifier = identifier,
        password = password,
    ),
)
