/*
 * Serializable queue entry pairing an id with a track and two optional user ids, both defaulting
 * to null.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMusicQueueEntry(
    val id: String,
    val track: VoiceMusicTrack,
    val userId: String? = null,
    val addedById: String? = null,
)
