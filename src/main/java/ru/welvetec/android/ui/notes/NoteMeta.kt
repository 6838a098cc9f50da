/*
 * Holds colour, pin state and tags. isDefault decides whether encode writes a meta line.
 */
package ru.welvetec.android.ui.notes

data class NoteMeta(
    val color: NoteColor = NoteColor.Default,
    val pinned: Boolean = false,
    val tags: List<String> = emptyList(),
) {
    val isDefault: Boolean
        get() = color == NoteColor.Default && !pinned && tags.isEmpty()
}
