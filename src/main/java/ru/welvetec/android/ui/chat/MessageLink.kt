package ru.welvetec.android.ui.chat

/** Clickable reference within a message. */
data class MessageLink(
    val target: String,
    val start: Int,
    val end: Int,
    val mention: Boolean = false,
)
