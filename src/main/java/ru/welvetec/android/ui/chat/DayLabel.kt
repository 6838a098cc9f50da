package ru.welvetec.android.ui.chat

// A day-separator label: either a string resource [res] or a literal [text].
internal data class DayLabel(val res: Int? = null, val text: String = "")
