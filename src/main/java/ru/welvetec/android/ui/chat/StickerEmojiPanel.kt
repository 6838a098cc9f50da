/*
 * Renders a chat bottom panel that switches between a list of sticker packs and a fixed emoji
 * grid, and shows a centred popup preview of a sticker while it is held. StickerEmojiPanel owns
 * the tab choice, the previewed sticker and a map of cell bounds in root coordinates. Each
 * StickerCell writes its bounds into that map and drives the preview through callbacks. A short
 * tap sends the sticker through onSticker, while a long press opens the preview. Dragging while
 * still pressed moves the preview to whichever cell of the same pack lies under the finger, and
 * lifting closes it.
 */
package ru.welvetec.android.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.edgeFade
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack

/**
 * The panel loads nothing itself: callers pass packs and the loading/error flags, and every user
 * choice leaves through a callback. imageModel defaults to running the sticker url through
 * WelveTecEndpoints.absolute, and its result is handed to Coil for both the cells and the preview.
 */
@Composable
fun StickerEmojiPanel(
    packs: List<StickerPack>,
    loading: Boolean,
    error: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSticker: (StickerItem, StickerPack) -> Unit,
    onEmoji: (String) -> Unit,
    onPreviewChanged: (Boolean) -> Unit = {},
    imageModel: (StickerItem) -> Any = { WelveTecEndpoints.absolute(it.url) },
    modifier: Modifier = Modifier,
) {
    // False shows the stickers tab and true the emoji grid; the choice resets to stickers whenever
    // the panel re-enters composition.
    var emojis by remember { mutableStateOf(false) }
    // Root bounds of the visible sticker cells, keyed by sticker id.
    val cellBoundsMap = remember { mutableMapOf<String, Rect>() }
    // The sticker being previewed, or null; while non-null, the content and selector are blurred
    // and the popup is shown.
    var preview by remember { mutableStateOf<StickerItem?>(null) }
    // Read through state so the effect below always calls the caller's newest callback without
    // having to restart when a new lambda is passed.
    val onPreviewState = rememberUpdatedState(onPreviewChanged)

    // Keyed on visibility, not on the sticker, so sliding from one sticker to another does not
    // re-fire it. When visibility flips, the old effect's onDispose first reports false, then the
    // new effect reports the current value. Leaving composition always ends with false, so the
    // caller is never left believing a preview is open.
    DisposableEffect(preview != null) {
        onPreviewState.value(preview != null)
        onDispose { onPreviewState.value(false) }
    }
    // Back closes the whole panel through onDismiss, even while a preview is showing.
    BackHandler(onBack = onDismiss)

    val density = LocalDensity.current
    val colors = WelveTecThemeTokens.colors

    // Height is 38% of the screen height with a 260 dp floor: an 800 dp screen gives 304 dp, while
    // a 600 dp screen gives 228 dp, which is raised to 260 dp.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height((LocalConfiguration.current.screenHeightDp * 0.38f).dp.coerceAtLeast(260.dp))
            .clip(WelveTecShapes.surface)
            .background(
                Brush.verticalGradient(
                    listOf(
                        colors.background.copy(alpha = 0.9f),
                        colors.background.copy(alpha = 0.97f),
                    ),
                ),
            )
            .testTag("sticker-panel"),
    ) {
        // Wrapping the content separately lets the blur apply to it, while the selector row below
        // is a sibling with its own blur.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (preview != null) Modifier.blur(18.dp) else Modifier),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .edgeFade(16.dp, 76.dp),
            ) {
                if (emojis) {
                    // The 76 dp bottom padding, used in both lists, lets the last row scroll clear
                    // of the selector row overlaid at the bottom.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(48.dp),
                        modifier = Modifier
                            .weight(1f)
                            .testTag("emoji-grid"),
                        contentPadding = PaddingValues(top = 12.dp, bottom = 76.dp),
                    ) {
                        // Each tap passes the emoji string to onEmoji; the panel itself stays
                        // open.
                        items(STICKER_PANEL_EMOJI) { emoji ->
                            TextButton(onClick = { onEmoji(emoji) }) {
                                Text(emoji)
                            }
                        }
                    }
                } else {
                    // The error row sits above whichever state follows, so it can appear together
                    // with packs that were loaded earlier.
                    if (error) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.stickers_load_error),
                                modifier = Modifier.weight(1f),
                                color = colors.danger,
                                fontSize = 12.sp,
                            )
                            TextButton(onClick = onRetry) {
                                Text(stringResource(R.string.retry))
                            }
                        }
                    }
                    // The spinner shows only when there is nothing else to show; if packs already
                    // exist during a reload, the list stays visible.
                    if (loading && packs.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = colors.brand)
                        }
                    } else if (packs.isEmpty()) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.chat_stickers_empty),
                                color = colors.mutedForeground,
                            )
                            // The retry button is hidden here when the error row above already
                            // offers one.
                            if (!error) {
                                TextButton(onClick = onRetry) {
                                    Text(stringResource(R.string.retry))
                                }
                            }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .weight(1f)
                                .testTag("sticker-grid"),
                            contentPadding = PaddingValues(bottom = 76.dp),
                        ) {
                            // Each pack adds a title item keyed by its id, followed by its rows.
                            // Pack ids must be distinct within the list, because LazyColumn
                            // rejects duplicate keys.
                            packs.forEach { pack ->
                                item(key = "pack-${pack.id}") {
                                    Text(
                                        pack.title,
                                        color = colors.foreground,
                                        modifier = Modifier.padding(horizontal = 8.dp),
                                    )
                                }
                                // Four stickers per row, each weighted equally: 10 stickers give
                                // rows of 4, 4 and 2, and the two cells in the last row each take
                                // half the width.
                                val rows = pack.stickers.chunked(4)
                                items(rows) { row ->
                                    Row {
                                        // onPreviewAt searches only this pack's stickers for a
                                        // cell whose recorded bounds contain the root-space point.
                                        // If none matches, as over a title or another pack, the
                                        // preview stays as it was. Entries reset to Rect.Zero
                                        // never match, because a zero-size rect contains no point.
                                        row.forEach { sticker ->
                                            StickerCell(
                                                sticker = sticker,
                                                modifier = Modifier.weight(1f),
                                                imageModel = imageModel(sticker),
                                                onSend = { onSticker(sticker, pack) },
                                                onPreview = { preview = it },
                                                onBounds = { cellBoundsMap[sticker.id] = it },
                                                onPreviewAt = { point ->
                                                    pack.stickers
                                                        .firstOrNull { cellBoundsMap[it.id]?.contains(point) == true }
                                                        ?.let { preview = it }
                                                },
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp)
                .liquidGlass(WelveTecShapes.surface, 28.dp)
                .background(colors.background.copy(alpha = 0.94f))
                .border(1.dp, colors.foreground.copy(alpha = 0.14f), WelveTecShapes.surface)
                .then(if (preview != null) Modifier.blur(18.dp) else Modifier)
                .padding(horizontal = 4.dp, vertical = 2.dp)
                .testTag("sticker-selector"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            listOf(false to R.string.chat_stickers, true to R.string.stickers_emojis).forEach { (choice, label) ->
                TextButton(
                    onClick = { emojis = choice },
                    modifier = Modifier
                        .width(104.dp)
                        .heightIn(min = 48.dp)
                        .background(
                            if (emojis == choice) colors.foreground.copy(alpha = 0.06f) else Color.Transparent,
                            WelveTecShapes.inset,
                        )
                        .semantics { selected = emojis == choice },
                ) {
                    Text(
                        stringResource(label),
                        color = if (emojis == choice) colors.foreground else colors.mutedForeground,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }

    // The popup is not focusable and ignores outside clicks, so the held gesture keeps reaching
    // the cell underneath. Releasing the finger normally clears the preview.
    preview?.let { sticker ->
        Popup(
            alignment = Alignment.Center,
            properties = PopupProperties(
                focusable = false,
                dismissOnClickOutside = false,
            ),
        ) {
            // The popup window keeps the panel's density.
            CompositionLocalProvider(LocalDensity provides density) {
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .clip(WelveTecShapes.surface)
                        .background(colors.background.copy(alpha = 0.96f))
                        .clickable { preview = null },
                    contentAlignment = Alignment.Center,
                ) {
                    // The same model as the cell is used, so the preview shows the same image at a
                    // larger size.
                    AsyncImage(
                        model = imageModel(sticker),
                        contentDescription = sticker.emoji,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                    )
                }
            }
        }
    }
}

/**
 * Shows one sticker image and turns pointer input into send, preview and drag-over callbacks. It
 * reports its root bounds upward on every layout so that a drag can be matched against
 * neighbouring cells, and it clears them with Rect.Zero on disposal. Accessibility services get a
 * plain button that sends the sticker.
 */
@Composable
private fun StickerCell(
    sticker: StickerItem,
    modifier: Modifier,
    imageModel: Any,
    onSend: () -> Unit,
    onPreview: (StickerItem?) -> Unit,
    onBounds: (Rect) -> Unit,
    onPreviewAt: (Offset) -> Unit,
) {
    // The pointerInput coroutine restarts only when the sticker id or url changes, so callbacks
    // are read through state to reach the newest lambdas.
    val onSendState = rememberUpdatedState(onSend)
    val onPreviewState = rememberUpdatedState(onPreview)
    val onBoundsState = rememberUpdatedState(onBounds)
    val onPreviewAtState = rememberUpdatedState(onPreviewAt)
    // The cell's last position in root coordinates, used to turn local pointer positions into root
    // ones.
    var bounds by remember { mutableStateOf(Rect.Zero) }
    val cellStickerId = sticker.id
    val stickerUrl = sticker.url

    // When this cell leaves composition, for example when it is scrolled out of the lazy list, its
    // bounds are reset to Rect.Zero so later drags cannot match a stale area.
    DisposableEffect(cellStickerId, stickerUrl) {
        onDispose { onBoundsState.value(Rect.Zero) }
    }

    // A blank emoji falls back to a generic string so that screen readers still announce
    // something.
    val label = sticker.emoji.ifBlank { stringResource(R.string.preview_sticker) }

    AsyncImage(
        model = imageModel,
        contentDescription = null,
        modifier = modifier
            .semantics {
                // Gestures are handled through pointerInput, so a separate semantic click is
                // declared to let accessibility services send the sticker; returning true marks it
                // as handled.
                role = Role.Button
                contentDescription = label
                onClick {
                    onSendState.value()
                    true
                }
            }
            .onGloballyPositioned {
                // This runs on every position change, scrolling included, so the map stays current
                // for drag matching.
                bounds = it.boundsInRoot()
                onBoundsState.value(bounds)
            }
            .pointerInput(cellStickerId, stickerUrl) {
                awaitEachGesture {
                    // requireUnconsumed = false makes the press register even if another handler,
                    // such as the list, has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    // A short press sends the sticker; holding past the long-press timeout opens the preview.
                    var released = false
                    // withTimeoutOrNull yields null both on timeout and when
                    // waitForUpOrCancellation returns null for a cancelled press, so the released
                    // flag tells the two apart. With a 500 ms timeout, lifting after 200 ms gives
                    // released = true with a non-null up, and the sticker is sent. A press
                    // cancelled by list scrolling gives released = true with a null up, and
                    // nothing is sent.
                    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        waitForUpOrCancellation().also { released = true }
                    }
                    if (released) {
                        if (up != null) {
                            up.consume()
                            onSendState.value()
                        }
                        return@awaitEachGesture
                    }
                    // The timeout passed without release, so this is a long press: the preview
                    // opens on this cell's sticker.
                    onPreviewState.value(sticker)
                    while (true) {
                        // Only the first pointer is tracked, and each change is consumed so the
                        // list does not scroll under the drag. The loop ends when the finger lifts
                        // or an event arrives with no changes.
                        val change = awaitPointerEvent().changes.firstOrNull() ?: break
                        change.consume()
                        if (!change.pressed) break
                        // Positions are reported in root coordinates so other cells can take over the preview.
                        onPreviewAtState.value(bounds.topLeft + change.position)
                    }
                    // The preview closes as soon as the hold ends, whichever sticker it had moved
                    // to.
                    onPreviewState.value(null)
                }
            }
            .padding(4.dp),
        contentScale = ContentScale.Fit,
    )
}

/**
 * The fixed emoji set for the emoji grid, shown in this order; each entry is passed to onEmoji
 * exactly as written.
 */
private val STICKER_PANEL_EMOJI = listOf(
    "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "🙂",
    "🙃", "😉", "😍", "😘", "😎", "🤩", "🥳", "😭", "😢", "😤",
    "😡", "🤔", "😴", "👍", "👎", "👏", "🙌", "🙏", "💪", "❤️",
    "🔥", "✨", "🎉", "💯", "👀", "🌸", "🌈", "☀️", "🌙", "⭐",
    "🎵", "☕", "🍕", "🎂", "⚽", "🚀", "🐱", "🐶",
)
