/*
 * Starts editing one note by putting a NoteDraft built from it, its body and meta into shared
 * editing state.
 */
package ru.welvetec.android.ui.notes

import androidx.compose.runtime.MutableState

class EditNoteAction(
    private val note: NoteItem,
    private val editing: MutableState<NoteDraft?>
) : () -> Unit {
    override fun invoke() {
        editing.value = NoteDraft(note, note.body, note.meta)
    }
}
