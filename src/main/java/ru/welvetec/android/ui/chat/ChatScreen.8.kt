/*
 * Formats message timestamps and turns chat text into an annotated string where web links and
 * @mentions become clickable spans. Links from LINK_PATTERN are trimmed, vetted by safeHttpUrl and
 * opened via onOpen, while mentions are matched separately and passed to onMention as lowercased
 * logins.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import ru.welvetec.core.network.api.safeHttpUrl

/**
 * Yields an empty string instead of throwing when the value is not an ISO instant.
 */
private fun shortTime(iso: String): String =
    runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).format(TIME_FORMAT) }.getOrDefault("")

fun linkedMessageText(
    text: String,
    color: androidx.compose.ui.graphics.Color,
    onOpen: (String) -> Unit,
    onMention: (String) -> Unit = {},
): AnnotatedString = buildAnnotatedString {
    append(text)
    LINK_PATTERN.findAll(text).forEach { match ->
        // Trailing punctuation is left outside the link
        val value = match.value.trimEnd('.', ',', ';', '!', '?', ')', ']')
        // Rejected matches keep their text but get no link.
        val safeUrl = safeHttpUrl(value) ?: return@forEach
        val start = match.range.first
        val end = start + value.length
        addLink(
            LinkAnnotation.Url(
                url = safeUrl,
                styles = TextLinkStyles(SpanStyle(color, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)),
            ) { onOpen(safeUrl) },
            start,
            end,
        )
    }
    // A mention must start the text or follow whitespace, and the lookahead skips logins longer
    // than 32 characters.
    Regex("""(?<!\S)@([A-Za-z0-9_.]{2,32})(?![A-Za-z0-9_.])""").findAll(text).forEach { match ->
        val login = match.groupValues[1].lowercase(Locale.ROOT)
        addLink(
            LinkAnnotation.Clickable(
                tag = "mention:$login",
                styles = TextLinkStyles(SpanStyle(color, fontWeight = FontWeight.Medium)),
            ) { onMention(login) },
            match.range.first,
            match.range.last + 1,
        )
    }
}
