/*
 * Holds one serializable playback snapshot per channel; by default it is paused at position zero
 * with no video.
 */
package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization treats fields with defaults as optional, so only channelId
 * and hostId must be present.
 */
@Serializable
data class VoiceWatchState(
    val channelId: String,
    val hostId: String,
    val videoId: String? = null,
    val positionMs: Long = 0,
    val paused: Boolean = true,
    val at: Long = 0,
    val serverAt: Long = 0,
    val title: String = "",
    val channelTitle: String = "",
    val source: String = "server",
    val height: Int = 720,
    val sessionId: String = "",
    val seq: Long = 0,
)
