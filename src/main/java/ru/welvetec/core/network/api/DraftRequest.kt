/*
 * Serializable request body that holds draft text in a single content field.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class DraftRequest(val content: String)
