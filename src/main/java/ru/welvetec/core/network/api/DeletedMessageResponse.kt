/*
 * Serializable reply naming a deleted message; scope becomes "all" when the payload omits it.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class DeletedMessageResponse(
    val messageId: String,
    val scope: String = "all",
)
