/*
 * Serializable stream reply; only url is required, while provider and refreshed have defaults.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class MusicStreamResponse(
    val url: String,
    val provider: String = "",
    val refreshed: Boolean = false,
)
