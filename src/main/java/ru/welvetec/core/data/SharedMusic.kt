package ru.welvetec.core.data

import kotlinx.serialization.Serializable

/**
 * Трек, которым поделились в сообщении. В тексте сообщения хранится как строка вида
 * `mw:music:<json>` (см. [SharedMusicCodec]).
 */
@Serializable
data class SharedMusic(
    val audioUrl: String,
    val title: String,
    val artist: String,
    val artworkUrl: String? = null,
    val album: String? = null,
    val duration: Double? = null,
    val fileName: String? = null,
)
