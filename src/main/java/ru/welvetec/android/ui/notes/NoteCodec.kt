/*
 * Converts between message text and a note. encode writes the marker line, an optional JSON meta
 * line and then the body, and parse reads that layout back, so parsing an encoded note returns its
 * body and meta. Parse falls back to default meta instead of failing. The other helpers work on
 * the body alone: they derive a title and detect or flip checkbox lines.
 */
package ru.welvetec.android.ui.notes

import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранение заметок в сообщениях.
 *
 * Контент заметки:
 *
 *   mw:note:
 *   mw:meta:{"color":"blue","pinned":false,"tags":["покупки"]}
 *   Купить молоко
 *   - [ ] вдруг кефир?
 *
 * Заголовок отдельно не хранится: он берётся из тела.
 *
 * Мета хранится в JSON.
 */
object NoteCodec {
    const val FALLBACK_TITLE = ""
    const val PREFIX = "mw:note:"
    private const val META_PREFIX = "mw:meta:"

    /** `\n` — разделитель строк. */
    private const val NL = '\n'

    fun isNote(content: String?): Boolean = content?.startsWith(PREFIX) == true

    /** Разобрать содержимое сообщения. Чего не знаем — забываем, но не падаем. */
    fun parse(content: String?): ParsedNote {
        // Null or non-note content gives default meta and an empty body.
        if (!isNote(content)) return ParsedNote(NoteMeta(), "")
        // Any text after the marker on the first line is dropped, and content made of the marker
        // alone gives an empty rest.
        val rest = content!!.indexOf(NL)
            .let { if (it == -1) "" else content.substring(it + 1) }

        if (!rest.startsWith(META_PREFIX)) return ParsedNote(NoteMeta(), rest)
        val end = rest.indexOf(NL)
        // With no newline the whole line is meta, so "mw:meta:{}" gives an empty body.
        val metaJson = if (end == -1) rest.substring(META_PREFIX.length) else rest.substring(META_PREFIX.length, end)
        val body = if (end == -1) "" else rest.substring(end + 1)

        // Malformed JSON still returns the body with default meta, and an unknown colour key
        // becomes Default.
        val meta = runCatching {
            val o = JSONObject(metaJson)
            NoteMeta(
                color = NoteColor.fromKey(o.optString("color").ifEmpty { null }),
                pinned = o.optBoolean("pinned", false),
                tags = o.optJSONArray("tags").toStringList(),
            )
        }.getOrDefault(NoteMeta())

        return ParsedNote(meta, body)
    }

    fun encode(body: String, meta: NoteMeta = NoteMeta()): String {
        // С метой по умолчанию строка меты не пишется.
        if (meta.isDefault) return "$PREFIX$NL$body"

        val tags = JSONArray()
        meta.tags.forEach(tags::put)
        val json = buildString {
            append('{')
            // quote escapes the key, and the tags go through JSONArray so that each string is
            // escaped too.
            append("\"color\":").append(JSONObject.quote(meta.color.key)).append(',')
            append("\"pinned\":").append(meta.pinned).append(',')
            append("\"tags\":").append(tags.toString())
            append('}')
        }
        return "$PREFIX$NL$META_PREFIX$json$NL$body"
    }

    /** Заголовок — первый непустой фрагмент тела, не длиннее 80 символов. */
    fun title(body: String): String {
        // For "\n  # Shopping\n" the first non-blank line is trimmed and the heading mark is
        // stripped, giving "Shopping". The 80-character cut comes after stripping.
        val line = body.split(NL).firstOrNull { it.isNotBlank() }?.trim().orEmpty()
        return line
            .replace(HEADING, "")
            .replace(CHECKBOX, "")
            .replace(BULLET, "")
            .take(80)
            .ifEmpty { FALLBACK_TITLE }
    }

    /** Есть ли в тексте чек-листы. */
    fun hasChecklist(text: String?): Boolean = CHECK_LINE.containsMatchIn(text ?: "")

    /**
     * Переключить строку чек-листа. Возвращает новое тело целиком.
     */
    fun toggleChecklistLine(body: String, lineIndex: Int): String {
        val lines = body.split(NL).toMutableList()
        // If the index falls outside the split lines, the body is returned unchanged.
        val line = lines.getOrNull(lineIndex) ?: return body
        lines[lineIndex] = when {
            // An unchecked box wins when a line holds both kinds, and only the first box is
            // flipped.
            line.contains("[ ]") -> line.replaceFirst("[ ]", "[x]")
            CHECKED_BOX.containsMatchIn(line) -> CHECKED_BOX.replaceFirst(line, "[ ]")
            else -> return body
        }
        return lines.joinToString("\n")
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList(length()) {
            // Entries that are not strings are skipped.
            for (i in 0 until length()) (opt(i) as? String)?.let(::add)
        }
    }

    // Patterns
    private val HEADING = "^#{1,3}\\s+".toRegex()
    private val CHECKBOX = "^-\\s*\\[( |x|X)]\\s*".toRegex()
    private val BULLET = "^[-*]\\s+".toRegex()
    private val CHECKED_BOX = "\\[(x|X)]".toRegex()
    /**
     * MULTILINE makes ^ and $ match at each line, and whitespace is required after the box.
     */
    private val CHECK_LINE = "^\\s*-\\s*\\[( |x|X)]\\s+.*$".toRegex(RegexOption.MULTILINE)
}
