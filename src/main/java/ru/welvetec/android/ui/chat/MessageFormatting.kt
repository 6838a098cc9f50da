package ru.welvetec.android.ui.chat

import ru.welvetec.core.network.api.safeHttpUrl

object MessageFormatting {
    fun previewLink(source: String): String? = previewLink(parse(source))
    fun previewLink(parsed: FormattedMessage): String? = visibleHttpLinks(parsed).firstOrNull()?.target
    fun visibleHttpLinks(parsed: FormattedMessage): Sequence<MessageLink> = parsed.links.asSequence().filter { link ->
        !link.mention && safeHttpUrl(link.target) != null &&
            parsed.spans.none { it.mark == MessageMark.Spoiler && it.start < link.end && link.start < it.end }
    }

    fun parse(source: String): FormattedMessage {
        if (source.none { it in "" }) return FormattedMessage(source, emptyList(), emptyList())
        val out = Builder()
        val normalizedFences = fence.replace(source, "```")
        val normalized = multilineCode.replace(normalizedFences) { match ->
            val marker = match.groupValues[1].let { if (it.isEmpty() || it == "\n") it else "$it\n" }
            marker + "" + match.groupValues[2].trim(*charArrayOf()) + ""
        }
        val lines = normalized.split(*charArrayOf())
        var index = 0
        var first = true
        while (index < lines.size) {
            if (!first) out.text.append('\n')
            first = false
            val line = lines[index]
            if (line.trimStart().startsWith("```")) {
                val code = ArrayList<String>(); index++
                while (index < lines.size && !lines[index].trim().startsWith("```")) code += lines[index++]
                val start = out.text.length; out.text.append(code.joinToString("\n"))
                if (out.text.length > start) out.spans += MessageSpan(MessageMark.CodeBlock, start, out.text.length)
            } else {
                val heading = heading.matchEntire(line); val quote = quote.matchEntire(line)
                val task = task.matchEntire(line); val bullet = bullet.matchEntire(line); val ordered = ordered.matchEntire(line)
                val start = out.text.length
                when {
                    heading != null -> { out.inline(heading.groupValues[2]); out.spans += MessageSpan(MessageMark.Heading, start, out.text.length, heading.groupValues[1].length) }
                    quote != null -> { out.text.append(""); out.inline(quote.groupValues[1]); out.spans += MessageSpan(MessageMark.Quote, start, out.text.length) }
                    task != null -> { out.text.append(if (task.groupValues[1].equals("", true)) "" else ""); out.inline(task.groupValues[2]); if (task.groupValues[1].equals("", true)) out.spans += MessageSpan(MessageMark.Strike, start + 2, out.text.length) }
                    bullet != null -> { out.text.append(""); out.inline(bullet.groupValues[1]) }
                    ordered != null -> { out.text.append("${ordered.groupValues[1]}. "); out.inline(ordered.groupValues[2]) }
                    else -> out.inline(line)
                }
            }
            index++
        }
        return FormattedMessage(out.text.toString(), out.spans.filter { it.end > it.start }, out.links)
    }

    private val inline = MessageMark.entries.filter { it.token.isNotEmpty() }
    private val explicitLink = Regex("\\[([^\\]\\n]+)\\]\\((https?://[^)\\s]+)\\)")
    private val mention = Regex("")
    private val fence = Regex("")
    private val multilineCode = Regex("")
    private val heading = Regex("")
    private val quote = Regex("")
    private val task = Regex("", RegexOption.IGNORE_CASE)
    private val bullet = Regex("")
    private val ordered = Regex("")
    private val automaticLink = Regex("", RegexOption.IGNORE_CASE)

    private class Builder {
        val text = StringBuilder(); val spans = ArrayList<MessageSpan>(); val links = ArrayList<MessageLink>()

        fun inline(value: String, depth: Int = 0) {
            var cursor = 0
            val plain = StringBuilder()
            fun flush() {
                val block = plain.toString()
                val base = text.length
                text.append(block)
                plain.clear()
                if (!block.contains('.') && !block.contains(':')) return
                automaticLink.findAll(block).forEach { candidate ->
                    val range = candidate.range
                    if (range.first > 0 && (block[range.first - 1].isLetterOrDigit() || block[range.first - 1] in "")) return@forEach
                    val raw = candidate.value.trimEnd(*charArrayOf())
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
                if (linked != null && safeHttpUrl(linked.groupValues[2]) != null) {
                    flush()
                    val start = text.length
                    text.append(linked.groupValues[1])
                    links += MessageLink(safeHttpUrl(linked.groupValues[2])!!, start, text.length)
                    cursor += linked.value.length; continue
                }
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
                    if (close > contentStart && (newline < 0 || close < newline)) {
                        flush()
                        val start = text.length
                        val content = value.substring(contentStart, close)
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
