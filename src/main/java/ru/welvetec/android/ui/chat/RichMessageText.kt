/*
 * Renders chat message text with inline formatting, links, mentions and tap-to-reveal spoilers.
 * RichMessageText uses a caller-supplied FormattedMessage or parses the text itself, and falls
 * back to a plain Text when nothing is marked. Otherwise it builds an AnnotatedString through
 * formattedMessageText. Revealed spoilers are tracked by their start offset in saveable state, and
 * each reveal rebuilds the annotated string, the overlay masks and the accessibility actions. The
 * layout result captured from onTextLayout is what lets the shimmering cover rectangles be placed
 * over spoilers that are still hidden.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Callbacks are read through rememberUpdatedState, so the remembered link and accessibility
 * lambdas call the latest onOpen, onMention and onTextLayout without being recreated.
 */
@Composable
fun RichMessageText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    color: Color = WelveTecThemeTokens.colors.foreground,
    linkColor: Color = WelveTecThemeTokens.colors.brand,
    onOpen: (String) -> Unit = {},
    onMention: (String) -> Unit = {},
    onTextLayout: (TextLayoutResult) -> Unit = {},
    formatted: FormattedMessage? = null,
) {
    // A supplied formatted message is used as is; parsing is cached per text only when none is
    // given.
    val parsed = formatted ?: remember(text) { MessageFormatting.parse(text) }
    // With no spans and no links there is nothing to style or click, so this path skips spoiler
    // state, semantics and drawing.
    if (parsed.spans.isEmpty() && parsed.links.isEmpty()) {
        Text(text = parsed.text, modifier = modifier, color = color, fontSize = fontSize, onTextLayout = onTextLayout)
        return
    }
    // Spoilers are identified by their start offset. Keying on text means a different message
    // starts with every spoiler hidden, and the list survives configuration changes.
    val revealedSpoilers = rememberSaveable(text) { mutableStateOf(emptyList<Int>()) }
    val spoilers = remember(parsed) { parsed.spans.filter { it.mark == MessageMark.Spoiler } }
    // Recomputed on every reveal; it drives the shimmer, the masks and the accessibility text
    // replacement.
    val hiddenSpoilers = remember(spoilers, revealedSpoilers.value) { spoilers.filter { it.start !in revealedSpoilers.value } }
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    val openLink = rememberUpdatedState(onOpen)
    val mention = rememberUpdatedState(onMention)
    val reportLayout = rememberUpdatedState(onTextLayout)
    val spoilerDescription = stringResource(R.string.format_spoiler)
    // distinct keeps a repeated tap on the same spoiler from adding its start twice.
    fun reveal(start: Int) {
        revealedSpoilers.value = (revealedSpoilers.value + start).distinct()
    }
    // Rebuilt when colours or the revealed set change, so a revealed spoiler turns into visible
    // text with its links enabled again.
    val annotated = remember(parsed, color, linkColor, revealedSpoilers.value) {
        formattedMessageText(parsed, color, linkColor, revealedSpoilers.value.toSet(), { openLink.value(it) }, { mention.value(it) }, { reveal(it) })
    }
    // The layout is stored only when the message has spoilers, so other formatted messages don't
    // recompute masks on each layout. The caller's callback always receives the result.
    val onLayout = remember(text, spoilers) {
        { result: TextLayoutResult ->
            if (spoilers.isNotEmpty()) layout.value = result
            reportLayout.value(result)
        }
    }
    val motionEnabled = LocalMotionEnabled.current
    // The animation runs only while motion is enabled and some spoiler is still hidden. Otherwise
    // shimmer is null and drawing uses a fixed phase of 0.5.
    val shimmer = if (!motionEnabled || hiddenSpoilers.isEmpty()) null else {
        rememberInfiniteTransition(label = "spoilerShimmer").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 2_800, easing = LinearEasing)),
            label = "spoilerPhase",
        )
    }
    // One covering rectangle per text line of every hidden spoiler.
    val masks = remember(layout.value, hiddenSpoilers) {
        // Before the first layout pass there are no glyph bounds, so no masks are drawn.
        val result = layout.value ?: return@remember emptyList()
        // Character boxes are grouped by top edge, so each visual line gets one rectangle from the
        // minimum left to the maximum right; zero-width boxes are dropped. A spoiler wrapping over
        // lines with tops 0 and 20 yields two rectangles.
        hiddenSpoilers.flatMap { span ->
            (span.start until span.end)
                .map(result::getBoundingBox)
                .filter { it.width > 0f }
                .groupBy { it.top }
                .values
                .map { line -> Rect(line.minOf(Rect::left), line.minOf(Rect::top), line.maxOf(Rect::right), line.maxOf(Rect::bottom)) }
        }
    }
    val semantics = if (hiddenSpoilers.isEmpty()) Modifier else {
        // Hidden spoiler text is replaced by a placeholder so screen readers don't reveal it.
        val safeText = hiddenSpoilers.sortedByDescending(MessageSpan::start).fold(parsed.text) { value, span -> value.replaceRange(span.start, span.end, spoilerDescription) }
        // Each hidden spoiler gets a reveal action numbered from index + 1, so labels start at 1.
        val spoilerActions = hiddenSpoilers.mapIndexed { index, span ->
            val label = stringResource(R.string.format_reveal_spoiler, index + 1)
            val action = remember(revealedSpoilers, span) { { reveal(span.start); true } }
            CustomAccessibilityAction(label, action)
        }
        // Links overlapping a hidden spoiler are left out so their label cannot expose the hidden
        // text. This is the same overlap test formattedMessageText uses.
        val linkActions = parsed.links.filter { link -> hiddenSpoilers.none { link.start < it.end && link.end > it.start } }.map { link ->
            val label = stringResource(if (link.mention) R.string.format_open_mention else R.string.format_open_link, parsed.text.substring(link.start, link.end))
            val action = remember(link, mention, openLink) { { if (link.mention) mention.value(link.target) else openLink.value(link.target); true } }
            CustomAccessibilityAction(label, action)
        }
        // clearAndSetSemantics replaces the Text's own semantics, including its link nodes, so
        // these actions are the only ones offered to accessibility services.
        Modifier.clearAndSetSemantics {
            this.text = AnnotatedString(safeText)
            customActions = spoilerActions + linkActions
        }
    }
    val spoilerEffect = if (masks.isEmpty()) Modifier else Modifier.drawWithContent {
        // Content is drawn first so the masks paint over the glyphs.
        drawContent()
        masks.forEach { mask ->
            val width = mask.width
            // The gradient centre moves from 1.2 widths right of the left edge at phase 0 to 0.2
            // widths left of it at phase 1, sweeping across the mask. At the static phase 0.5 it
            // sits at 0.5 widths, the middle of the mask.
            val start = mask.left + width * (1.2f - (shimmer?.value ?: 0.5f) * 1.4f)
            drawRoundRect(
                brush = Brush.linearGradient(listOf(color.copy(alpha = 0.2f), color.copy(alpha = 0.34f), color.copy(alpha = 0.2f)), start = Offset(start - width, mask.top), end = Offset(start + width, mask.bottom)),
                topLeft = Offset(mask.left, mask.top),
                size = Size(width, mask.height),
                cornerRadius = CornerRadius(4f, 4f),
            )
        }
    }
    Text(
        text = annotated,
        modifier = modifier.then(semantics).then(spoilerEffect),
        color = color,
        fontSize = fontSize,
        onTextLayout = onLayout,
    )
}

/**
 * Builds the styled string outside composition. Only spoiler spans whose start is in
 * revealedSpoilers count as revealed.
 */
fun formattedMessageText(
    parsed: FormattedMessage,
    color: Color,
    linkColor: Color,
    revealedSpoilers: Set<Int> = emptySet(),
    onOpen: (String) -> Unit = {},
    onMention: (String) -> Unit = {},
    onReveal: (Int) -> Unit = {},
): AnnotatedString = buildAnnotatedString {
    // Styles and links are applied to offsets in parsed.text, so every span and link must lie
    // within its bounds.
    append(parsed.text)
    val hiddenSpoilers = parsed.spans.filter { it.mark == MessageMark.Spoiler && it.start !in revealedSpoilers }
    parsed.spans.forEach { span ->
        val style = when (span.mark) {
            MessageMark.Bold -> SpanStyle(fontWeight = FontWeight.Bold)
            MessageMark.Italic -> SpanStyle(fontStyle = FontStyle.Italic)
            MessageMark.Strike -> SpanStyle(textDecoration = TextDecoration.LineThrough)
            MessageMark.Code, MessageMark.CodeBlock -> SpanStyle(fontFamily = FontFamily.Monospace, background = color.copy(alpha = 0.08f))
            // Levels 1 and 2 get their own sizes; any other level uses 1.1em.
            MessageMark.Heading -> SpanStyle(fontWeight = FontWeight.Bold, fontSize = when (span.level) { 1 -> 1.45.em; 2 -> 1.25.em; else -> 1.1.em })
            MessageMark.Quote -> SpanStyle(color = color.copy(alpha = 0.85f))
            // Revealed spoilers get a faint background to mark them. Hidden ones stay transparent
            // here, because the composable's masks provide the cover.
            MessageMark.Spoiler -> SpanStyle(background = if (span.start in revealedSpoilers) color.copy(alpha = 0.08f) else Color.Transparent)
        }
        addStyle(style, span.start, span.end)
    }
    // Links inside hidden spoilers are omitted, so a tap reveals the spoiler instead of opening
    // the link.
    parsed.links.filterNot { link -> hiddenSpoilers.any { link.start < it.end && link.end > it.start } }.forEach { link ->
        if (link.mention) {
            addLink(
                LinkAnnotation.Clickable("mention:${link.target}", TextLinkStyles(SpanStyle(color = linkColor, fontWeight = FontWeight.Medium))) { onMention(link.target) },
                link.start,
                link.end,
            )
        } else {
            addLink(
                LinkAnnotation.Url(link.target, TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))) { onOpen(link.target) },
                link.start,
                link.end,
            )
        }
    }
    // Added after the links, the transparent colour hides the glyphs. A clickable over the whole
    // range passes the start offset to onReveal, and the composable adds that offset to its
    // revealed set.
    hiddenSpoilers.forEach { span ->
        addStyle(SpanStyle(color = Color.Transparent), span.start, span.end)
        addLink(LinkAnnotation.Clickable("spoiler:${span.start}", TextLinkStyles(SpanStyle(color = Color.Transparent))) { onReveal(span.start) }, span.start, span.end)
    }
}
