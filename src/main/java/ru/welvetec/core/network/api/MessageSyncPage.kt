/*
 * One page of message sync events; missing fields decode to empty, "0" and false.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable data class MessageSyncPage(val events: List<MessageSyncEvent> = emptyList(), val cursor: String = "0", val hasMore: Boolean = false)
