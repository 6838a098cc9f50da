/*
 * Serializable login credentials that pair an identifier with a password, both required.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val identifier: String, val password: String)
