/*
 * Sign-up body: email, username and password are required, and displayName may be omitted.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val username: String,
    val password: String,
    val displayName: String? = null,
)
