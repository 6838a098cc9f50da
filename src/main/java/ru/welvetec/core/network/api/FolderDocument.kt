/*
 * Holds a revisioned set of chat folders, raw JSON for each system folder and an order list, for
 * kotlinx serialization.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class FolderDocument(
    val revision: Int,
    val folders: List<ChatFolder>,
    val systemFolders: Map<String, JsonObject> = emptyMap(),
    val order: List<String> = emptyList(),
    val accountId: String? = null
)
