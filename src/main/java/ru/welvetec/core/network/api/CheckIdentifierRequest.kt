/*
 * Serializable request body wrapping one identifier string to check.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class CheckIdentifierRequest(val identifier: String)
