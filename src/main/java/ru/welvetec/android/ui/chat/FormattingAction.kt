package ru.welvetec.android.ui.chat

// A formatting action: inline forms carry a wrapping [mark], line forms a [prefix].
enum class FormattingAction(val mark: String = "", val prefix: String = "") {
    // Wrapping
    Bold("**"),
    Italic("__"),
    Strike("~~"),
    Code("`"),
    Spoiler("||"),
    /**
     * CodeBlock, Link and Clear carry neither mark nor prefix, so both stay empty.
     */
    CodeBlock(),
    Link(),
    // Per-line block formats
    Heading1(prefix = "# "),
    Heading2(prefix = "## "),
    Quote(prefix = "> "),
    Bullet(prefix = "- "),
    Ordered(prefix = "1. "),
    Clear(),
}
