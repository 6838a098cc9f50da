package ru.welvetec.android.ui.chat

// The text and selection after applying formatting to the draft.
data class FormattingEdit(
    val text: String,
    val start: Int,
    val end: Int,
)
