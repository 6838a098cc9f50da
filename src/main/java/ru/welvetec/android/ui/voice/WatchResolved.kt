package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

/**
 * Разрешённое видео с вертикалями качества.
 * @param videoId videoId клипа
 * @param durationSec длина (секунды), null если не задана
 * @param qualities список вертикалей качества
 */
@Serializable
data class WatchResolved(
    val videoId: String,
    val title: String = "",
    val channelTitle: String = "",
    val durationSec: Double? = null,
    val qualities: List<WatchQuality> = emptyList(),
)
