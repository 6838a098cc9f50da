package ru.welvetec.android.ui.music

/**
 * Equality and copy compare the time, the text and the whole word list.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String,
    /** Word timings; empty when only the line timing is known. */
    val words: List<LyricWord> = emptyList()
)
