package ru.welvetec.android.ui.chat

/** Replaces the selected text, or the nearest word when nothing is selected. */
internal fun formatMessageSelection(
    value: String,
    start: Int,
    end: Int,
    action: FormattingAction,
    placeholder: String = "text",
): FormattingEdit {
    // Reversed selections are normalized and both ends clamped, so stray caret positions never
    // make substring throw.
    val rangeStart = minOf(start, end).coerceIn(0, value.length)
    val rangeEnd = maxOf(start, end).coerceIn(0, value.length)
    if (action == FormattingAction.Link) {
        val label = value.substring(rangeStart, rangeEnd).ifEmpty { placeholder }
        val replacement = "[$label](https://)"
        return replaceSelection(value, rangeStart, rangeEnd, replacement, rangeStart + replacement.length - 1, rangeStart + replacement.length - 1)
    }
    if (action.prefix.isNotEmpty()) {
        val blockStart = value.lastIndexOf('\n', rangeStart - 1) + 1
        val blockEnd = value.indexOf('\n', rangeEnd).let { if (it < 0) value.length else it }
        val lines = value.substring(blockStart, blockEnd).split('\n')
        // This toggles: the prefix is removed only when every non-blank line already has it.
        val remove = lines.all { it.isBlank() || it.startsWith(action.prefix) }
        val replacement = lines.joinToString("\n") {
            // Existing heading, quote or list markers are stripped first, so switching block types
            // never stacks them.
            if (it.isBlank()) it else (if (remove) "" else action.prefix) + it.replace(Regex("""^\s*(?:#{1,3} |> ?|[-*] |\d+\. )"""), "")
        }
        return replaceSelection(value, blockStart, blockEnd, replacement)
    }
    var wordStart = rangeStart
    var wordEnd = rangeEnd
    // With no selection, the target is the whitespace-bounded word around the caret.
    if (rangeStart == rangeEnd) {
        while (wordStart > 0 && !value[wordStart - 1].isWhitespace()) wordStart--
        while (wordEnd < value.length && !value[wordEnd].isWhitespace()) wordEnd++
    }
    val selected = value.substring(wordStart, wordEnd)
    if (action == FormattingAction.CodeBlock || (action == FormattingAction.Code && '\n' in selected)) {
        val body = value.substring(rangeStart, rangeEnd).ifEmpty { placeholder }
        // The fence must start its own line; the caret then selects the body after the 4-char
        // "```\n".
        val prefix = if (rangeStart > 0 && value[rangeStart - 1] != '\n') "\n" else ""
        val replacement = "$prefix```\n$body\n```\n"
        return replaceSelection(
            value,
            rangeStart,
            rangeEnd,
            replacement,
            rangeStart + prefix.length + 4,
            rangeStart + prefix.length + 4 + body.length,
        )
    }
    if (action == FormattingAction.Clear) {
        // A single pass, in entry order, widens the range past each surrounding mark pair.
        FormattingAction.entries.filter { it.mark.isNotEmpty() }.forEach { entry ->
            if (wordStart >= entry.mark.length && value.substring(wordStart - entry.mark.length, wordStart) == entry.mark && value.startsWith(entry.mark, wordEnd)) {
                wordStart -= entry.mark.length
                wordEnd += entry.mark.length
            }
        }
        val body = value.substring(wordStart, wordEnd)
            .replace(Regex("""\*\*([^*]+)\*\*"""), "$1")
            .replace(Regex("""__([^_]+)__"""), "$1")
            .replace(Regex("""~~([^~]+)~~"""), "$1")
            .replace(Regex("""\|\|([^|]+)\|\|"""), "$1")
            .replace("```", "")
            .replace(Regex("""`([^`]+)`"""), "$1")
            .replace(Regex("""^\s*(?:>|[-*]|\d+\.)\s+|^#{1,3}\s+""", RegexOption.MULTILINE), "")
        return replaceSelection(value, wordStart, wordEnd, body)
    }
    val token = action.mark
    if (selected.isEmpty()) {
        // With nothing to wrap, a placeholder is inserted and selected: "**text**" selects start +
        // 2 to start + 6.
        val replacement = token + placeholder + token
        return replaceSelection(value, rangeStart, rangeEnd, replacement, rangeStart + token.length, rangeStart + token.length + placeholder.length)
    }
    if (wordStart >= token.length &&
        value.substring(wordStart - token.length, wordStart) == token &&
        value.startsWith(token, wordEnd)
    ) {
        return replaceSelection(value, wordStart - token.length, wordEnd + token.length, selected)
    }
    // The length check keeps a bare "****" from counting as an already wrapped word.
    if (selected.length > token.length * 2 && selected.startsWith(token) && selected.endsWith(token)) {
        return replaceSelection(value, wordStart, wordEnd, selected.substring(token.length, selected.length - token.length))
    }
    return replaceSelection(value, wordStart, wordEnd, token + selected + token)
}

private fun replaceSelection(
    value: String,
    start: Int,
    end: Int,
    replacement: String,
    selectionStart: Int = start,
    selectionEnd: Int = start + replacement.length,
): FormattingEdit {
    return FormattingEdit(
        value.substring(0, start) + replacement + value.substring(end),
        selectionStart,
        selectionEnd,
    )
}
