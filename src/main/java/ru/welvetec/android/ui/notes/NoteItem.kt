/*
 * A stored note whose title is recomputed from its body on every access.
 */
package ru.welvetec.android.ui.notes

data class NoteItem(
    val messageId: String,
    val meta: NoteMeta,
    val body: String,
    val createdAt: String,
    val edited: Boolean,
) {
    val title get() = NoteCodec.title(body)
}
