/*
 * Serializable value pairing an emoji with the reacting user's id.
 */
package ru.welvetec.core.model

import kotlinx.serialization.Serializable

@Serializable data class Reaction(val emoji: String, val userId: String = "")
