/*
 * Parses LRC-style lyrics into time-sorted LyricLine entries, optionally with per-word timings,
 * and offers a plain-text fallback with all stamps and metadata lines removed. During playback,
 * activeLine picks the latest line that has started. displayWords supplies word timings,
 * interpolating them when the source had none, and wordState classifies each word against the
 * position. durationMatches checks that a lyric source's length fits the track, and seekPosition
 * maps a slider fraction to milliseconds.
 */
package ru.welvetec.android.ui.music

import kotlin.math.abs

internal object MusicLyrics {
    private val stamp = Regex("""\[(\d{1,3}):(\d{2}(?:\.\d{1,3})?)]""")
    private val wordStamp = Regex("""<(\d{1,3}):(\d{2}(?:\.\d{1,3})?)>""")
    private val metadata = Regex("""^\s*\[(?:ar|al|ti|by|length|offset|re|ve|id):""", RegexOption.IGNORE_CASE)

    /**
     * Both lengths must lie between one second and one hour and differ by at most two seconds; for
     * example, 180500 ms against 182.0 s passes.
     */
    fun durationMatches(actualMs: Long, sourceSeconds: Double?): Boolean = actualMs in 1_000..3_600_000 &&
        sourceSeconds?.isFinite() == true &&
        sourceSeconds in 1.0..3_600.0 &&
        abs(actualMs / 1_000.0 - sourceSeconds) <= 2.0

    /**
     * Converts a minutes:seconds match to milliseconds, so "[01:02.5]" gives (60 + 2.5) * 1000 =
     * 62500; seconds of 60 or more, or totals above one hour, yield null.
     */
    private fun time(mark: MatchResult): Long? {
        val seconds = mark.groupValues[2].toDoubleOrNull()
        if (seconds == null || seconds >= 60.0) return null
        return ((mark.groupValues[1].toLong() * 60 + seconds) * 1_000).toLong().takeIf { it <= 3_600_000 }
    }

    fun parse(value: String?): List<LyricLine> {
        // Input is capped at 200000 characters and 5000 lines, and carriage returns are dropped so
        // CRLF text splits cleanly.
        val clean = value.orEmpty().take(200_000).replace("\r", "")
        // The offset is subtracted from every time and clamped to ±60 s, so "[offset:500]" moves a
        // line at 10000 ms to 9500 ms.
        val offset = Regex("""\[offset:([+-]?\d+)]""", RegexOption.IGNORE_CASE)
            .find(clean)?.groupValues?.get(1)?.toLongOrNull()?.coerceIn(-60_000, 60_000) ?: 0L
        return clean.lineSequence().take(5_000).flatMap { raw ->
            val stamps = stamp.findAll(raw).toList()
            // Lines with no stamp, or whose first stamp does not parse, produce nothing.
            val first = stamps.firstOrNull()?.let(::time) ?: return@flatMap emptySequence()
            val body = raw.replace(stamp, "").trim()
            val marks = wordStamp.findAll(body).toList()
            val words = marks.mapIndexedNotNull { index, mark ->
                val wordTime = time(mark) ?: return@mapIndexedNotNull null
                val start = mark.range.last + 1
                val end = marks.getOrNull(index + 1)?.range?.first ?: body.length
                // Each word's text runs up to the next word stamp, and its end is that stamp's
                // time; the last word has no end.
                LyricWord(wordTime, body.substring(start, end), marks.getOrNull(index + 1)?.let(::time))
            }
            // Word timings are used only if every word stamp parsed, nothing precedes the first one,
            // and the stamps are not earlier than the line and never go backwards.
            val validWords = marks.isNotEmpty() && body.substring(0, marks.first().range.first).isBlank() &&
                words.size == marks.size && words.all { it.timeMs >= first } &&
                words.zipWithNext().all { (a, b) -> a.timeMs <= b.timeMs }
            val text = body.replace(wordStamp, "").trim().ifBlank { "♪" }
            // A line with several stamps, such as "[00:10][00:40]chorus", becomes one entry per
            // stamp, with word times shifted by lineTime - first so they keep their spacing.
            stamps.asSequence().mapNotNull { mark ->
                val lineTime = time(mark) ?: return@mapNotNull null
                LyricLine(
                    timeMs = (lineTime - offset).coerceAtLeast(0),
                    text = text,
                    words = if (validWords) {
                        words.filter { it.text.isNotBlank() }.map { word ->
                            word.copy(
                                timeMs = (word.timeMs + lineTime - first - offset).coerceAtLeast(0),
                                endMs = word.endMs?.let { (it + lineTime - first - offset).coerceAtLeast(0) },
                            )
                        }
                    } else {
                        emptyList()
                    },
                )
            }
        }.sortedBy { it.timeMs }.distinctBy { it.timeMs to it.text }.toList()
    }

    fun plain(value: String?): List<String> = value.orEmpty()
        .take(200_000)
        .lineSequence()
        .filterNot { metadata.containsMatchIn(it) }
        .map { it.replace(stamp, "").replace(wordStamp, "").trim() }
        .filter(String::isNotBlank)
        .toList()

    fun displayWords(line: LyricLine, nextMs: Long?, durationMs: Long): List<LyricWord> {
        if (line.words.isNotEmpty()) return line.words
        if (line.text == "♪") return emptyList()
        val chunks = Regex("""\S+\s*""").findAll(line.text).map { it.value }.toList()
        // The end is the next line's start if it is later; otherwise it is the track's end, capped
        // at six seconds past the line start.
        val end = nextMs?.takeIf { it > line.timeMs }
            ?: (durationMs.takeIf { it > line.timeMs } ?: (line.timeMs + 6_000)).coerceAtMost(line.timeMs + 6_000)
        val span = (end - line.timeMs).coerceAtLeast(100)
        // Spread the line's span over its chunks in proportion to their visible length.
        val weights = chunks.map { it.trim().codePointCount(0, it.trim().length).coerceAtLeast(1) }
        val total = weights.sum().coerceAtLeast(1)
        var used = 0L
        return chunks.mapIndexed { index, text ->
            val start = line.timeMs + used * span / total
            used += weights[index]
            // For a line at 10000 ms reading "hi there" with its end at 17000 ms, the weights are
            // 2 and 5, giving 10000–12000 and 12000–17000.
            LyricWord(start, text, line.timeMs + used * span / total)
        }
    }

    fun wordState(word: LyricWord, fallbackEndMs: Long, positionMs: Long, offsetMs: Long = 0): LyricWordState {
        val start = word.timeMs + offsetMs
        if (positionMs < start) return LyricWordState.Waiting
        // A word without its own end uses fallbackEndMs, and the offset shifts both bounds.
        return if (positionMs < (word.endMs ?: fallbackEndMs) + offsetMs) LyricWordState.Current else LyricWordState.Sung
    }

    /**
     * A non-finite fraction or a non-positive duration gives 0.
     */
    fun seekPosition(fraction: Float, durationMs: Long): Long =
        if (durationMs > 0 && fraction.isFinite()) (fraction.coerceIn(0f, 1f) * durationMs).toLong() else 0

    /**
     * Scans from the end, so the first match is the latest started line; this relies on lines
     * sorted by time, as parse returns them, and gives -1 before the first line.
     */
    fun activeLine(lines: List<LyricLine>, positionMs: Long, offsetMs: Long = 0): Int =
        lines.indices.reversed().firstOrNull { lines[it].timeMs + offsetMs <= positionMs } ?: -1
}
