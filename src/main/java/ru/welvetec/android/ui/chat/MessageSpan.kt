package ru.welvetec.android.ui.chat

/** Styled range of message text. */
data class MessageSpan(
    val mark: MessageMark,
    val start: Int,
    val end: Int,
    val level: Int = 0,
)
