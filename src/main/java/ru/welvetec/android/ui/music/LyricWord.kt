/*
 * Holds one lyric word with its start time and an optional end time.
 */
package ru.welvetec.android.ui.music

data class LyricWord(
    val timeMs: Long,
    val text: String, val endMs: Long? = null
)
