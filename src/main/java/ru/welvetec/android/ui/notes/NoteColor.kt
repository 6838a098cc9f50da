/*
 * These are the colours stored in the meta JSON by key. fromKey maps a null or unknown key to
 * Default, which has no strip colour.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.ui.graphics.Color

/** Цвет заметки. У цвета по умолчанию полоски нет. */
enum class NoteColor(val key: String, val strip: Color?) {
    Default("default", null),
    Blue("blue", Color(0xFF3B82F6)),
    Green("green", Color(0xFF22C55E)),
    Red("red", Color(0xFFF87171)),
    Yellow("yellow", Color(0xFFEAB308));

    companion object {
        fun fromKey(key: String?): NoteColor = entries.find { it.key == key } ?: Default
    }
}
