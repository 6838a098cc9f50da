/*
 * Serializable music track in which only id and audioUrl lack defaults, so decoding requires both.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

@Serializable
data class VoiceMusicTrack(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val audioUrl: String,
    val artworkUrl: String? = null,
    val duration: Double? = null,
    val provider: String = "",
)
