package ru.welvetec.android.ui.chat

// Message text with its formatting spans and links.
data class FormattedMessage(
    val text: String,
    val spans: List<MessageSpan>,
    val links: List<MessageLink>,
)
