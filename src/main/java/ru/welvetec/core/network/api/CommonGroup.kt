/*
 * Serializable group data; when decoding, a missing avatar becomes null and a missing count
 * becomes zero.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class CommonGroup(
    val id: String,
    val name: String,
    val avatar: String? = null,
    val count: Int = 0,
)
