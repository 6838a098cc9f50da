/*
 * JSON request body carrying the refresh token to exchange.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
