package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * status is "ok" when lyrics were found; duration is the source's length in seconds.
 */
@Serializable
data class MusicLyricsResult(
    val status: String = "",
    val source: String? = null,
    val syncedLyrics: String? = null,
    val plainLyrics: String? = null,
    val referenceSyncedLyrics: String? = null,
    val instrumental: Boolean = false,
    val duration: Double? = null,
    val timingVerified: Boolean = false,
)
