/*
 * Serializable request body that holds a message's replacement text in newContent.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class EditMessageRequest(val newContent: String)
