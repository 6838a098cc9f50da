package ru.welvetec.android.ui.notes

/** Что уезжает в редактор заметки: новая заметка или уже существующая. */
data class NoteDraft(val note: NoteItem?, val body: String, val meta: NoteMeta) {
    companion object {
        fun blank() = NoteDraft(null, "", NoteMeta())
    }
}
