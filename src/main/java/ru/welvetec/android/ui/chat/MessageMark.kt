package ru.welvetec.android.ui.chat

/** Markdown marks recognized in message text. */
enum class MessageMark(val token: String = "") {
    Bold("**"),
    Italic("__"),
    Strike("~~"),
    Spoiler("||"),
    Code("`"),
    /**
     * Heading, Quote and CodeBlock carry no inline token.
     */
    Heading,
    Quote,
    CodeBlock,
}
