/*
 * Decoded identifier-lookup payload: whether it exists, and isEmail, which becomes false when the
 * key is absent.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class IdentifierResponse(
    val exists: Boolean,
    val isEmail: Boolean = false,
)
