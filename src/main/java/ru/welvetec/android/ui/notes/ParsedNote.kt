package ru.welvetec.android.ui.notes

// Заметка, разобранная на метаданные и текст.
data class ParsedNote(
    val meta: NoteMeta,
    val body: String,
)
