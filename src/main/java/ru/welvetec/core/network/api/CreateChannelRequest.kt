/*
 * Serializable single-field payload; name has no default, so decoding fails when it is absent.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateChannelRequest(
    val name: String,
)
