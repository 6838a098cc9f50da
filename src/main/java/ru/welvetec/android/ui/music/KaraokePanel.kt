/*
 * Renders the music player's lyrics panel. It picks synced or plain lyrics from a
 * MusicLyricsResult and tracks which synced line matches the playback position. The user can tap a
 * line to seek or nudge a timing offset. KaraokePanel derives parsed lines, per-line word timings
 * and the active index through MusicLyrics helpers, auto-scrolls to the active line, and shows one
 * of five states: spinner, instrumental notice, synced list, plain list, or a message with retry.
 * In Words mode the active line is drawn by KaraokeWordLine. The offset shifts the active line,
 * the seek target and the word position alike, and it resets to zero whenever a new result
 * arrives.
 */
package ru.welvetec.android.ui.music

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.api.MusicLyricsResult

/**
 * positionMs and durationMs are player milliseconds. onSeek receives a player position clamped at
 * zero, and onRetry is reachable only from the final fallback branch.
 */
@Composable
fun KaraokePanel(
    result: MusicLyricsResult?,
    loading: Boolean,
    positionMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val motionEnabled = LocalMotionEnabled.current
    // The chosen mode survives recreation through rememberSaveable.
    var mode by rememberSaveable { mutableStateOf(LyricsMode.Words) }
    // The offset is keyed on result, so each new result starts again at 0.
    var offsetMs by remember(result) { mutableLongStateOf(0L) }
    // Blank synced lyrics fall back to referenceSyncedLyrics. syncedText can still be null, and it
    // also feeds the plain fallback below.
    val syncedText = result?.syncedLyrics?.takeIf { it.isNotBlank() }
        ?: result?.referenceSyncedLyrics
    // Synced lines are only trusted when the timing was verified against the playing track.
    val durationTrusted = result?.status == "ok" &&
        result.timingVerified &&
        MusicLyrics.durationMatches(durationMs, result.duration)
    // Without trusted timing, lines stays empty. The panel then shows plain lyrics only, and the
    // mode tabs, the offset row and tap-to-seek all disappear.
    val lines = remember(syncedText, durationTrusted) {
        if (durationTrusted) MusicLyrics.parse(syncedText) else emptyList()
    }
    // Keyed only on result, because syncedText is itself derived from result. Plain lyrics win
    // when non-blank; otherwise the synced text goes through MusicLyrics.plain.
    val plain = remember(result) {
        MusicLyrics.plain(result?.plainLyrics?.takeIf { it.isNotBlank() } ?: syncedText)
    }
    // Each line's words are timed against the next line's start. The last line has no successor,
    // so null is passed there, alongside durationMs as for every line.
    val timedWords = remember(lines, durationMs) {
        lines.mapIndexed { index, line ->
            MusicLyrics.displayWords(line, lines.getOrNull(index + 1)?.timeMs, durationMs)
        }
    }
    // Recomputed on every position change. A negative value means no line is active, and the
    // scroll effect and the nearActive check both handle that case.
    val activeIndex = MusicLyrics.activeLine(lines, positionMs, offsetMs)
    val listState = rememberLazyListState()
    // Keep one line of context above the active line.
    LaunchedEffect(activeIndex, motionEnabled) {
        if (activeIndex >= 0) {
            if (motionEnabled) {
                // Example: activeIndex 5 scrolls item 4 to the top. Index 0 stays at 0 because of
                // the clamp. With motion disabled the jump is instant.
                listState.animateScrollToItem((activeIndex - 1).coerceAtLeast(0))
            } else {
                listState.scrollToItem((activeIndex - 1).coerceAtLeast(0))
            }
        }
    }
    Column(modifier.fillMaxSize()) {
        // The header renders whenever any lyrics exist, even while loading is true.
        if (lines.isNotEmpty() || plain.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each LyricsMode entry gets an equal-width tab. Selection shows both in the
                    // background alpha and in the semantics selected flag.
                    LyricsMode.entries.forEach { item ->
                        val selected = mode == item
                        TextButton(
                            onClick = { mode = item },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp)
                                .background(
                                    if (selected) colors.foreground.copy(alpha = .12f) else colors.foreground.copy(alpha = .04f),
                                    WelveTecShapes.surface,
                                )
                                .semantics { this.selected = selected },
                        ) {
                            // Only Lines has its own label; every other entry shows the Words
                            // string.
                            Text(
                                stringResource(if (item == LyricsMode.Lines) R.string.music_lyrics_mode_lines else R.string.music_lyrics_mode_words),
                                color = if (selected) colors.foreground else colors.mutedForeground,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                val modeLabel = when {
                    lines.isEmpty() -> R.string.music_lyrics_plain
                    mode == LyricsMode.Lines -> R.string.music_lyrics_lines
                    lines.getOrNull(activeIndex.coerceAtLeast(0))?.words.isNullOrEmpty().not() -> R.string.music_lyrics_words
                    else -> R.string.music_lyrics_estimated
                }
                Text(
                    stringResource(modeLabel),
                    modifier = Modifier.weight(1f).padding(end = 8.dp),
                    color = colors.mutedForeground,
                    fontSize = 12.sp,
                )
                // The source is shown uppercased, or empty when absent.
                Text(
                    (result?.source ?: "").uppercase(),
                    color = colors.mutedForeground,
                    fontSize = 12.sp,
                )
            }
        }
        when {
            // Loading takes priority over any result, so already loaded lyrics give way to the
            // spinner.
            loading -> {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = colors.primary)
                }
            }

            // An instrumental flag counts only when the timing is trusted. Otherwise the later
            // branches decide.
            result?.instrumental == true && durationTrusted -> {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(stringResource(R.string.music_lyrics_instrumental), color = colors.mutedForeground)
                }
            }

            lines.isNotEmpty() -> {
                LazyColumn(
                    Modifier.weight(1f),
                    listState,
                    contentPadding = PaddingValues(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The index keeps keys unique when two lines share a timestamp, for example
                    // 12000:3 and 12000:4.
                    itemsIndexed(lines, key = { index, line -> "${line.timeMs}:$index" }) { index, line ->
                        val activeLine = index == activeIndex
                        val nextTime = lines.getOrNull(index + 1)?.timeMs
                        val words = timedWords.getOrNull(index).orEmpty()
                        // Word texts are joined with no separator, so spacing must come from the
                        // words themselves. If the joined text is blank, the line text is used,
                        // and it becomes the accessibility description.
                        val phrase = remember(words) { words.joinToString("") { it.text }.trim().ifBlank { line.text } }
                        val nearActive = activeIndex < 0 && index == 0 || kotlin.math.abs(index - activeIndex) <= 7
                        // All four animations share one motion spec and retarget whenever this
                        // line gains or loses the active state.
                        val lineAlpha by animateFloatAsState(
                            if (nearActive) 1f else 0.58f,
                            WelveTecMotion.standard(),
                            label = "karaokeAlpha",
                        )
                        val lineScale by animateFloatAsState(
                            if (activeLine) 1.035f else 1f,
                            WelveTecMotion.standard(),
                            label = "karaokeScale",
                        )
                        val lineDrift by animateFloatAsState(
                            if (activeLine) -3f else 0f,
                            WelveTecMotion.standard(),
                            label = "karaokeDrift",
                        )
                        val lineColor by animateColorAsState(
                            if (activeLine) colors.primary else colors.foreground,
                            WelveTecMotion.standard(),
                            label = "karaokeColor",
                        )
                        // Tapping seeks to line.timeMs + offsetMs, turning lyric time back into
                        // player time, and Words mode lands 240 ms earlier. Example: a line at
                        // 5000 with offset 200 seeks to 4960 in Words mode and 5200 in Lines mode.
                        // Negative targets clamp to 0.
                        Column(Modifier
                            .fillMaxWidth()
                            .semantics { selected = activeLine }
                            .graphicsLayer {
                                alpha = lineAlpha
                                scaleX = lineScale
                                scaleY = lineScale
                                translationY = lineDrift
                            }
                            .heightIn(min = 48.dp)
                            .clickable { onSeek((line.timeMs + offsetMs - if (mode == LyricsMode.Words) 240 else 0).coerceAtLeast(0)) }
                            .background(
                                if (activeLine) colors.primary.copy(alpha = .13f) else colors.foreground.copy(alpha = .02f),
                                WelveTecShapes.surface,
                            )
                            .padding(12.dp)) {
                            // Word highlighting needs a later line start to bound the last word.
                            // The final line and any line whose successor is not later always
                            // render as plain text.
                            if (activeLine && mode == LyricsMode.Words && words.isNotEmpty() && nextTime != null && nextTime > line.timeMs) {
                                KaraokeWordLine(
                                    words = words,
                                    lineText = phrase,
                                    positionMs = positionMs - offsetMs,
                                    lineEndMs = nextTime.coerceAtLeast(line.timeMs + 250L),
                                )
                            } else {
                                // Inactive lines, and active lines that cannot be word-timed, use
                                // the same colours and weight as the active styling above, without
                                // animation.
                                Text(
                                    line.text,
                                    color = if (activeLine) colors.primary else colors.foreground,
                                    fontWeight = if (activeLine) FontWeight.SemiBold else FontWeight.Normal,
                                    lineHeight = 25.sp,
                                )
                            }
                        }
                    }
                }
                // The offset controls appear only with synced lines. Each tap steps 200 ms within
                // ±30000 ms, and the middle button resets to 0.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { offsetMs = (offsetMs - 200).coerceAtLeast(-30_000) }) { Text("−") }
                    TextButton(onClick = { offsetMs = 0 }, modifier = Modifier.weight(1f)) {
                        // Shown in seconds, so -400 formats as -0.4.
                        Text(stringResource(R.string.music_lyrics_offset, offsetMs / 1000.0), fontSize = 12.sp)
                    }
                    TextButton(onClick = { offsetMs = (offsetMs + 200).coerceAtMost(30_000) }) { Text("+") }
                }
            }

            // Plain lyrics are centred and muted, with no active line, seeking or offset.
            plain.isNotEmpty() -> {
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    itemsIndexed(plain) { _, line ->
                        Text(line, textAlign = TextAlign.Center, color = colors.mutedForeground, lineHeight = 31.sp)
                    }
                }
            }

            else -> {
                // Reached when nothing is loading and there are no usable lyrics. Only the
                // statuses "unavailable" and "rate_limited" get their own message. Any other
                // status, or a null result, shows the missing message, and retry is always
                // offered.
                Column(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        stringResource(
                            when (result?.status) {
                                "unavailable" -> R.string.music_lyrics_unavailable
                                "rate_limited" -> R.string.music_lyrics_limited
                                else -> R.string.music_lyrics_missing
                            },
                        ),
                        color = colors.mutedForeground,
                    )
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.music_lyrics_retry)) }
                }
            }
        }
    }
}

/**
 * The active line, coloured word by word as it is sung: words already sung in the primary colour,
 * the current one also in bold, and the words still to come dimmed. TalkBack reads the plain line
 * once instead of the word pieces.
 */
@Composable
private fun KaraokeWordLine(
    words: List<LyricWord>,
    lineText: String,
    positionMs: Long,
    lineEndMs: Long,
) {
    val colors = WelveTecThemeTokens.colors
    // Spans are appended in word order with no separator, so the rendered text matches the joined
    // phrase that the caller passes as lineText.
    val text = buildAnnotatedString {
        words.forEachIndexed { index, word ->
            // A word without its own end lasts until the next word starts; the last one lasts
            // until the line ends.
            val fallbackEndMs = words.getOrNull(index + 1)?.timeMs ?: lineEndMs
            // positionMs has already had the offset subtracted by the caller, so word states
            // compare lyric times.
            val style = when (MusicLyrics.wordState(word, fallbackEndMs, positionMs)) {
                LyricWordState.Sung -> SpanStyle(color = colors.primary)
                LyricWordState.Current -> SpanStyle(color = colors.primary, fontWeight = FontWeight.Bold)
                LyricWordState.Waiting -> SpanStyle(color = colors.foreground.copy(alpha = 0.55f))
            }
            withStyle(style) { append(word.text) }
        }
    }
    // SemiBold is the base weight, and only the Current span raises a word to Bold.
    Text(
        text,
        modifier = Modifier.clearAndSetSemantics { contentDescription = lineText },
        fontWeight = FontWeight.SemiBold,
        lineHeight = 25.sp,
    )
}
