/*
 * Describes one voice channel's shared music playback as a serializable value, starting paused at
 * zero with empty lists.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats fields with defaults as optional, so input lacking them still
 * decodes.
 */
@Serializable
data class VoiceMusicState(
    val channelId: String,
    val hostId: String,
    val track: VoiceMusicTrack,
    val positionMs: Long = 0L,
    val paused: Boolean = true,
    val seq: Long = 0L,
    val listenerIds: List<String> = emptyList(),
    val queue: List<VoiceMusicQueueEntry> = emptyList(),
    val suggestions: List<VoiceMusicQueueEntry> = emptyList(),
)
