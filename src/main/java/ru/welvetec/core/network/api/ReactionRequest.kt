/*
 * JSON request body whose only field is the reaction emoji.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(val emoji: String)
