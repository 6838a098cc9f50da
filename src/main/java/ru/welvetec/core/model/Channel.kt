/*
 * Holds one channel's state as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package ru.welvetec.core.model

import kotlinx.serialization.Serializable

/**
 * When input leaves out a field that has a default, decoding fills in that default.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String = "",
    val type: String = "voice",
    val position: Int = 0,
    val participants: List<ChannelParticipant> = emptyList(),
    val canJoin: Boolean = true,
    val canSpeak: Boolean = true,
    val maxParticipants: Int? = null
)
