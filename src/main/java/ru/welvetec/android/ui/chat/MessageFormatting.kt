/*
 * Turns lightweight chat markup into display text plus styling spans and link ranges, and edits
 * raw composer text for formatting actions. `parse` first rewrites code fences so each fenced
 * block sits on its own lines, then walks the text line by line. Block-level lines (headings,
 * quotes, tasks, bullets, numbered items) get a visible prefix, and their remaining text goes to
 * `Builder.inline`, which emits explicit links, mentions, nested inline marks and auto-detected
 * URLs. All offsets in the spans and links index into the rendered text, not the source.
 * `formatMessageSelection` works on raw source and returns the new text together with the
 * selection to apply.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.network.api.safeHttpUrl

object MessageFormatting {
    fun previewLink(source: String): String? = previewLink(parse(source))
    /**
     * A link counts only if it is not a mention, passes `safeHttpUrl` and does not overlap any
     * spoiler span, so hidden URLs never produce a preview.
     */
    fun previewLink(parsed: FormattedMessage): String? = visibleHttpLinks(parsed).firstOrNull()?.target
    fun visibleHttpLinks(parsed: FormattedMessage): Sequence<MessageLink> = parsed.links.asSequence().filter { link ->
        !link.mention && safeHttpUrl(link.target) != null &&
            parsed.spans.none { it.mark == MessageMark.Spoiler && it.start < link.end && link.start < it.end }
    }

    fun parse(source: String): FormattedMessage {
        // Fast path: without any markup-relevant character no rule below can match, so the source
        // is returned unchanged with no spans or links.
        if (source.none { it in "*_~|`[@#>-.:" }) return FormattedMessage(source, emptyList(), emptyList())
        val out = Builder()
        // Any line holding only a fence, optionally indented or followed by a language tag,
        // collapses to a bare "```" so the line loop can recognise it.
        val normalizedFences = fence.replace(source, "```")
        // Multi-line inline fences are moved onto their own lines; group 1 is the character before
        // the fence, or empty at the start. For example, "see ```a\nb```" becomes "see
        // \n```\na\nb\n```".
        val normalized = multilineCode.replace(normalizedFences) { match ->
            val marker = match.groupValues[1].let { if (it.isEmpty() || it == "\n") it else "$it\n" }
            marker + "```\n" + match.groupValues[2].trim('\n') + "\n```"
        }
        val lines = normalized.split('\n')
        var index = 0
        var first = true
        while (index < lines.size) {
            if (!first) out.text.append('\n')
            first = false
            val line = lines[index]
            // Lines up to the next line starting with a fence are kept verbatim with no inline
            // parsing. An unclosed block runs to the end of the text, and the closing fence line
            // is skipped by the `index++` at the bottom of the loop.
            if (line.trimStart().startsWith("```")) {
                val code = ArrayList<String>(); index++
                while (index < lines.size && !lines[index].trim().startsWith("```")) code += lines[index++]
                val start = out.text.length; out.text.append(code.joinToString("\n"))
                // An empty fenced block adds no text and gets no span.
                if (out.text.length > start) out.spans += MessageSpan(MessageMark.CodeBlock, start, out.text.length)
            } else {
                val heading = heading.matchEntire(line); val quote = quote.matchEntire(line)
                // `task` must be tested before `bullet` in the `when` below, because every task
                // line also matches the bullet pattern.
                val task = task.matchEntire(line); val bullet = bullet.matchEntire(line); val ordered = ordered.matchEntire(line)
                val start = out.text.length
                when {
                    // The heading span carries the number of '#' characters (1 to 3) as its level.
                    heading != null -> { out.inline(heading.groupValues[2]); out.spans += MessageSpan(MessageMark.Heading, start, out.text.length, heading.groupValues[1].length) }
                    quote != null -> { out.text.append("▎ "); out.inline(quote.groupValues[1]); out.spans += MessageSpan(MessageMark.Quote, start, out.text.length) }
                    // Only a checked box gets strikethrough, and the span starts at `start + 2` so
                    // the two-character "☑ " prefix is not struck.
                    task != null -> { out.text.append(if (task.groupValues[1].equals("x", true)) "☑ " else "☐ "); out.inline(task.groupValues[2]); if (task.groupValues[1].equals("x", true)) out.spans += MessageSpan(MessageMark.Strike, start + 2, out.text.length) }
                    bullet != null -> { out.text.append("• "); out.inline(bullet.groupValues[1]) }
                    ordered != null -> { out.text.append("${ordered.groupValues[1]}. "); out.inline(ordered.groupValues[2]) }
                    else -> out.inline(line)
                }
            }
            index++
        }
        // Zero-length spans, for example from a heading or quote with empty content, are dropped
        // here.
        return FormattedMessage(out.text.toString(), out.spans.filter { it.end > it.start }, out.links)
    }

    /**
     * Only marks that have a delimiter token take part in inline matching, and the first token
     * matching at the cursor wins.
     */
    private val inline = MessageMark.entries.filter { it.token.isNotEmpty() }
    private val explicitLink = Regex("\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)")
    /**
     * Matches 2 to 32 username characters that cannot end with a dot and cannot be followed by
     * another word character.
     */
    private val mention = Regex("@([A-Za-z0-9_.]{1,31}[A-Za-z0-9_])(?![A-Za-z0-9_])")
    private val fence = Regex("(?m)^[ \\t]*```[A-Za-z0-9_+#.-]*[ \\t]*$")
    private val multilineCode = Regex("(^|[\\s\\S])```((?:(?!```)[\\s\\S])*?\\n(?:(?!```)[\\s\\S])*?)```")
    private val heading = Regex("^(#{1,3})\\s+(.+)$")
    private val quote = Regex("^>\\s?(.*)$")
    private val task = Regex("^\\s*[-*]\\s+\\[([ x])\\]\\s+(.*)$", RegexOption.IGNORE_CASE)
    private val bullet = Regex("^\\s*[-*]\\s+(.*)$")
    private val ordered = Regex("^\\s*(\\d{1,9})\\.\\s+(.*)$")
    private val automaticLink = Regex("https?://[^\\s<>\"'`]+|[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}|(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,}(?::\\d{2,5})?(?:[/?#][^\\s<>\"'`]*)?", RegexOption.IGNORE_CASE)

    /**
     * Accumulates rendered text together with spans and links whose offsets point into that same
     * `text`.
     */
    private class Builder {
        val text = StringBuilder(); val spans = ArrayList<MessageSpan>(); val links = ArrayList<MessageLink>()

        // Scans `value` left to right, sending literal characters to `plain` until a construct is
        // found. `depth` limits inline-mark recursion to four levels.
        fun inline(value: String, depth: Int = 0) {
            var cursor = 0
            val plain = StringBuilder()
            // Appends the pending literal text and scans only that block for bare URLs, emails and
            // domains. `base` shifts the match offsets into `text` coordinates.
            fun flush() {
                val block = plain.toString()
                val base = text.length
                text.append(block)
                plain.clear()
                if (!block.contains('.') && !block.contains(':')) return
                automaticLink.findAll(block).forEach { candidate ->
                    val range = candidate.range
                    // A candidate is skipped when it starts inside a word or directly after
                    // URL-like punctuation, so it is not taken from the middle of a longer token.
                    if (range.first > 0 && (block[range.first - 1].isLetterOrDigit() || block[range.first - 1] in "@._-/:")) return@forEach
                    // Trailing sentence punctuation is removed, so the link range ends at
                    // `raw.length` rather than at the full match.
                    val raw = candidate.value.trimEnd('.', ',', '!', '?', ';', ':', ')', ']', '"', '\'')
                    val target = when {
                        '@' in raw && "://" !in raw -> "mailto:$raw"
                        raw.startsWith("http", true) -> safeHttpUrl(raw)
                        else -> safeHttpUrl("https://$raw")
                    }
                    if (target != null) links += MessageLink(target, base + range.first, base + range.first + raw.length)
                }
            }
            while (cursor < value.length) {
                val linked = if (value[cursor] == '[') explicitLink.matchAt(value, cursor) else null
                // The label is copied literally without inline parsing, and a link that fails
                // `safeHttpUrl` falls through so its characters render as plain text.
                if (linked != null && safeHttpUrl(linked.groupValues[2]) != null) {
                    flush()
                    val start = text.length
                    text.append(linked.groupValues[1])
                    links += MessageLink(safeHttpUrl(linked.groupValues[2])!!, start, text.length)
                    cursor += linked.value.length; continue
                }
                // A mention counts only at the start or after whitespace, so "a@b" is not one. The
                // link target is the lowercased name without '@', while the shown text keeps the
                // '@' and the original case.
                val username = if (value[cursor] == '@' && (cursor == 0 || value[cursor - 1].isWhitespace())) mention.matchAt(value, cursor) else null
                if (username != null) {
                    flush()
                    val start = text.length; text.append(username.value)
                    links += MessageLink(username.groupValues[1].lowercase(), start, text.length, mention = true)
                    cursor += username.value.length; continue
                }
                val mark = if (depth < 4) inline.firstOrNull { value.startsWith(it.token, cursor) } else null
                if (mark != null) {
                    val contentStart = cursor + mark.token.length
                    val close = value.indexOf(mark.token, contentStart)
                    val newline = value.indexOf('\n', contentStart)
                    // A mark applies only when its closing token comes later on the same line and
                    // the content between is non-empty. Otherwise the opening character is treated
                    // as plain text and scanning moves on by one character.
                    if (close > contentStart && (newline < 0 || close < newline)) {
                        flush()
                        val start = text.length
                        val content = value.substring(contentStart, close)
                        // Code content stays literal; other marks are parsed recursively, so their
                        // spans nest inside this one.
                        if (mark == MessageMark.Code) text.append(content) else inline(content, depth + 1)
                        spans += MessageSpan(mark, start, text.length)
                        cursor = close + mark.token.length
                        continue
                    }
                }
                plain.append(value[cursor]); cursor++
            }
            flush()
        }
    }
}

/** Replaces the selected text, or the nearest word when nothing is selected. */
internal fun formatMessageSelection(
    value: String,
    start: Int,
    end: Int,
    action: FormattingAction,
    placeholder: String = "text",
): FormattingEdit {
    // The selection may be reversed or out of bounds; it is normalised and clamped to the text.
    val rangeStart = minOf(start, end).coerceIn(0, value.length)
    val rangeEnd = maxOf(start, end).coerceIn(0, value.length)
    if (action == FormattingAction.Link) {
        val label = value.substring(rangeStart, rangeEnd).ifEmpty { placeholder }
        val replacement = "[$label](https://)"
        return replaceSelection(value, rangeStart, rangeEnd, replacement, rangeStart + replacement.length - 1, rangeStart + replacement.length - 1)
    }
    if (action.prefix.isNotEmpty()) {
        // Prefix actions cover whole lines; when `rangeStart` is 0, `lastIndexOf` returns -1, so
        // the block starts at 0.
        val blockStart = value.lastIndexOf('\n', rangeStart - 1) + 1
        val blockEnd = value.indexOf('\n', rangeEnd).let { if (it < 0) value.length else it }
        val lines = value.substring(blockStart, blockEnd).split('\n')
        // This toggles: if every non-blank line already has the prefix, the prefix is removed. In
        // both cases any existing heading, quote, list or number marker is removed first, so line
        // types replace each other instead of stacking.
        val remove = lines.all { it.isBlank() || it.startsWith(action.prefix) }
        val replacement = lines.joinToString("\n") {
            if (it.isBlank()) it else (if (remove) "" else action.prefix) + it.replace(Regex("""^\s*(?:#{1,3} |> ?|[-*] |\d+\. )"""), "")
        }
        return replaceSelection(value, blockStart, blockEnd, replacement)
    }
    var wordStart = rangeStart
    var wordEnd = rangeEnd
    // With a collapsed caret, the target grows to the surrounding run of non-whitespace
    // characters.
    if (rangeStart == rangeEnd) {
        while (wordStart > 0 && !value[wordStart - 1].isWhitespace()) wordStart--
        while (wordEnd < value.length && !value[wordEnd].isWhitespace()) wordEnd++
    }
    val selected = value.substring(wordStart, wordEnd)
    // The `'\n'` check can only succeed for a real selection, because an expanded word never
    // contains whitespace.
    if (action == FormattingAction.CodeBlock || (action == FormattingAction.Code && '\n' in selected)) {
        val body = value.substring(rangeStart, rangeEnd).ifEmpty { placeholder }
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
        // Each mark that directly wraps the word widens the range, so several layers of marks can
        // be peeled in one pass.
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
    // This is reached when the caret sits on whitespace or in empty text: the placeholder is
    // inserted between tokens and left selected.
    if (selected.isEmpty()) {
        val replacement = token + placeholder + token
        return replaceSelection(value, rangeStart, rangeEnd, replacement, rangeStart + token.length, rangeStart + token.length + placeholder.length)
    }
    // If the word is already wrapped by the token outside it, the tokens are removed instead of
    // adding a new pair.
    if (wordStart >= token.length &&
        value.substring(wordStart - token.length, wordStart) == token &&
        value.startsWith(token, wordEnd)
    ) {
        return replaceSelection(value, wordStart - token.length, wordEnd + token.length, selected)
    }
    // A selection that includes its own tokens is unwrapped; the length check keeps a selection
    // made only of tokens from being emptied.
    if (selected.length > token.length * 2 && selected.startsWith(token) && selected.endsWith(token)) {
        return replaceSelection(value, wordStart, wordEnd, selected.substring(token.length, selected.length - token.length))
    }
    // For example, with token "**", a caret inside "hello" in "say hello" gives "say **hello**"
    // with offsets 4 to 13 selected.
    return replaceSelection(value, wordStart, wordEnd, token + selected + token)
}

/**
 * By default the new selection covers the whole inserted replacement.
 */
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
