/*
 * Serializable request body carrying one flag for the archived state to set.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveRequest(val archived: Boolean)
