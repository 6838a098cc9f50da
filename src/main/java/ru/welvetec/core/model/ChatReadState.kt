/*
 * Serializable pair of a user id and their optional last-read timestamp string.
 */
package ru.welvetec.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ChatReadState(
    val userId: String,
    val lastReadAt: String? = null,
)
