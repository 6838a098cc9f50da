/*
 * Serializable access and refresh token pair, the value TokenStore saves.
 */
package ru.welvetec.core.model

import kotlinx.serialization.Serializable

@Serializable data class Tokens(val accessToken: String, val refreshToken: String)
