package ru.welvetec.android.ui.voice

import kotlinx.serialization.Serializable

/**
 * Одна вертикаль качества.
 * @param height высота видео
 * @param url stream-URL
 * @param label подпись, по умолчанию пустая
 */
@Serializable
data class WatchQuality(
    val height: Int,
    val url: String,
    val label: String = "",
)
