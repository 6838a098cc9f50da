/*
 * Shows a full-screen dialog that gathers the media, files and links found in one chat's messages,
 * with category chips, a text search and a full-screen viewer. SharedChatBrowser builds the
 * catalogue from the message list on a background dispatcher, groups it by category, then filters
 * the chosen group by the trimmed query. The result feeds either a three-column thumbnail grid
 * (SharedThumbnail) or a list of rows (SharedItemRow). Tapping a thumbnail stores an OpenedGallery
 * with the current matches and the tapped position, and MediaViewer is drawn over the list until
 * it is closed. The caller owns refreshing: it passes the refreshing and refreshFailed flags and
 * receives onRetry, onClose and onShowMessage with a message id.
 */
package ru.welvetec.android.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import android.text.format.Formatter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Message

/**
 * Holds three pieces of local state (category, query, open gallery) and derives everything else
 * from messages, so the caller only has to supply new messages or flags to update the screen.
 */
@Composable
fun SharedChatBrowser(
    chatName: String,
    messages: List<Message>,
    refreshing: Boolean,
    refreshFailed: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    onShowMessage: (String) -> Unit,
    canRefresh: Boolean = true,
) {
    // Category and query use rememberSaveable, so they survive recreation; the screen starts on
    // Media with an empty search.
    var category by rememberSaveable { mutableStateOf(SharedCategory.Media) }
    var query by rememberSaveable { mutableStateOf("") }
    // Plain remember, so an open gallery is not restored after the activity is recreated.
    var gallery by remember { mutableStateOf<OpenedGallery?>(null) }
    // produceState restarts when messages changes but keeps its last value while the new catalogue
    // is built, so null only means that no catalogue has been built yet.
    val catalogue by produceState<List<SharedChatItem>?>(null, messages) {
        value = withContext(Dispatchers.Default) { sharedChatItems(messages) }
    }
    // groupBy keeps message order within each group and omits categories with no items, which is
    // why every lookup uses orEmpty; a null catalogue gives an empty map.
    val byCategory = remember(catalogue) { catalogue.orEmpty().groupBy { it.category } }
    // Recomputed only when the query, the groups or the category changes. The query is trimmed
    // first, so "  pdf " filters on "pdf", and a blank query returns the whole group unfiltered.
    val matches = remember(query, byCategory, category) {
        val base = byCategory[category].orEmpty()
        val needle = query.trim()
        if (needle.isBlank()) base else base.filter { it.matches(needle) }
    }
    val colors = WelveTecThemeTokens.colors
    val uriHandler = LocalUriHandler.current
    val locale = LocalConfiguration.current.locales[0]
    // Built once per locale; the system time zone is read only when the formatter is built, not
    // each time it formats.
    val date = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
            .withZone(ZoneId.systemDefault())
    }
    // Back or an outside dismiss closes the open viewer first, and only a second dismiss calls
    // onClose. Turning off the platform width and the window decor fitting lets the dialog fill
    // the screen behind the system bars.
    Dialog(
        onDismissRequest = { if (gallery != null) gallery = null else onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val keyboard = LocalSoftwareKeyboardController.current
        val focus = LocalFocusManager.current
        Box(Modifier.fillMaxSize().background(colors.background), contentAlignment = Alignment.TopStart) {
            // Because the dialog draws behind the bars, safeDrawingPadding keeps the content clear
            // of bars and cutouts, and imePadding shrinks the column so the weighted list stays
            // above the keyboard.
            Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onClose, modifier = Modifier.liquidGlass(CircleShape)) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_arrow_right), contentDescription = null)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.shared_chat_title),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.foreground,
                        )
                        // The subtitle is dropped for a blank chat name rather than showing an
                        // empty line.
                        if (chatName.isNotBlank()) {
                            Text(
                                chatName,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.mutedForeground,
                            )
                        }
                    }
                    // Disabled while a refresh is running or when the caller forbids refreshing,
                    // so onRetry cannot be fired again in the middle of a refresh.
                    IconButton(onClick = onRetry, enabled = canRefresh && !refreshing) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_arrow_right), contentDescription = null)
                    }
                }
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One chip per category. The count comes from the whole group, not from the
                    // search result, so 12 media items with 3 matching the query still shows 12.
                    SharedCategory.entries.forEach { item ->
                        val count = byCategory[item].orEmpty().size
                        FilterChip(
                            selected = category == item,
                            onClick = { category = item },
                            shape = CircleShape,
                            label = { Text("${stringResource(item.label())} $count") },
                        )
                    }
                }
                // onValueChange keeps only the first 180 characters, so a longer paste is cut.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it.take(180) },
                    singleLine = true,
                    shape = WelveTecShapes.surface,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                    placeholder = { Text(stringResource(R.string.shared_chat_search)) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    trailingIcon = if (query.isNotEmpty()) {
                        {
                            IconButton(onClick = { query = "" }) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    } else {
                        null
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                )
                // Shown while the caller refreshes and before the first catalogue exists.
                if (refreshing || catalogue == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.brand)
                }
                // A failed refresh takes precedence: its notice replaces the links note even on
                // the Links tab.
                if (refreshFailed || category == SharedCategory.Links) {
                    Text(
                        stringResource(if (refreshFailed) R.string.shared_chat_cached else R.string.shared_chat_links_history),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                        color = colors.mutedForeground,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The empty message needs a finished catalogue and no refresh running, so a list
                // that is still loading shows the progress bar rather than "empty". The branches
                // are checked in order, so a non-blank query always gives the no-match text before
                // any category's empty text.
                if (matches.isEmpty() && catalogue != null && !refreshing) {
                    Box(Modifier.fillMaxWidth().weight(1f).padding(24.dp), Alignment.Center) {
                        Text(
                            stringResource(
                                when {
                                    query.isNotBlank() -> R.string.shared_chat_no_match
                                    category == SharedCategory.Files -> R.string.shared_chat_empty_files
                                    category == SharedCategory.Links -> R.string.shared_chat_empty_links
                                    else -> R.string.shared_chat_empty_media
                                },
                            ),
                            color = colors.mutedForeground,
                        )
                    }
                } else {
                    // Keying on the category and the trimmed query rebuilds the list, and so
                    // resets its scroll, whenever either changes; adding a trailing space changes
                    // neither and keeps the scroll.
                    key(category, query.trim()) {
                        LazyColumn(
                            Modifier.fillMaxWidth().weight(1f),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            if (category == SharedCategory.Media) {
                                // Media is laid out as a grid, three thumbnails per row.
                                val rows = matches.chunked(3)
                                // Each row's key is the url of its first item, so urls must be
                                // distinct within the matches; LazyColumn rejects duplicate keys.
                                items(rows, key = { it.first().url }) { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        row.forEach { item ->
                                            SharedThumbnail(item, Modifier.weight(1f)) {
                                                // Focus is cleared and the keyboard hidden before
                                                // the viewer opens, so the keyboard is not left open
                                                // beneath it.
                                                focus.clearFocus()
                                                keyboard?.hide()
                                                // The whole filtered list is passed, not just this
                                                // row, so the viewer can page across all matches;
                                                // tapping the second tile of the second row gives
                                                // index 4.
                                                gallery = OpenedGallery(matches, matches.indexOf(item))
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Keys are urls here too. When the caption equals the title it is
                                // dropped, so the title does not show twice. If caption, size and
                                // date are all missing, the joined text is empty and SharedItemRow
                                // hides that line.
                                items(matches, key = { it.url }) { item ->
                                    SharedItemRow(
                                        entry = item,
                                        // Caption, size and day sent, leaving out what is unknown.
                                        details = listOfNotNull(
                                            item.caption.takeIf { it.isNotBlank() && it != item.title },
                                            item.size?.let { Formatter.formatShortFileSize(LocalContext.current, it) },
                                            item.whenSent?.let(date::format),
                                        ).joinToString(" · "),
                                        // A link that no installed app opens does nothing.
                                        onOpen = { runCatching { uriHandler.openUri(item.url) } },
                                        onShowMessage = { onShowMessage(item.messageId) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Drawn after the Column inside the same Box, so the viewer covers the list.
            gallery?.let { opened ->
                val viewerItems = remember(opened) { opened.entries.map { ViewerItem(it.url, it.isVideo) } }
                MediaViewer(
                    viewerItems,
                    opened.page,
                    { gallery = null },
                    onShowInChat = { current ->
                        opened.entries.firstOrNull { it.url == current.url }?.let { onShowMessage(it.messageId) }
                    },
                )
            }
        }
    }
}

/**
 * Draws a square tile. Its children are stacked in order, so the category icon sits underneath and
 * the loaded image or video frame covers it. The semantics label names the tile as a photo or
 * video, because the image itself has no description.
 */
@Composable
private fun SharedThumbnail(item: SharedChatItem, modifier: Modifier, open: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    val label = if (item.isVideo) {
        stringResource(R.string.preview_video)
    } else {
        stringResource(R.string.preview_photo)
    }
    Box(
        modifier
            .aspectRatio(1f)
            .clip(WelveTecShapes.surface)
            .background(colors.card)
            .clickable(role = Role.Button, onClick = open)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (item.isVideo) {
                ImageVector.vectorResource(R.drawable.ic_mw_play)
            } else {
                ImageVector.vectorResource(R.drawable.ic_mw_image)
            },
            null,
            tint = colors.mutedForeground,
        )
        // Videos also get a small translucent round badge with a white play icon, drawn over the
        // frame.
        if (item.isVideo) {
            VideoThumbnail(item.url, null, Modifier.fillMaxSize())
            Box(
                Modifier.size(34.dp).background(Color.Black.copy(alpha = .58f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_play), null,
                    modifier = Modifier.size(20.dp), tint = Color.White,
                )
            }
        } else {
            // Crop fills the square tile without distortion and cuts off the edges of non-square
            // images.
            AsyncImage(
                model = item.url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Renders one file or link as a card with two separate tap targets: the wide left area opens the
 * url, and the trailing button jumps to the source message.
 */
@Composable
private fun SharedItemRow(
    entry: SharedChatItem,
    details: String,
    onOpen: () -> Unit,
    onShowMessage: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // Audio gets the audio icon, an entry with no kind is treated as a link, and any other kind
    // gets the file icon.
    val icon = when (entry.kind) {
        MessagePreview.Kind.Audio -> Icons.Filled.AudioFile
        null -> ImageVector.vectorResource(R.drawable.ic_mw_link)
        else -> ImageVector.vectorResource(R.drawable.ic_mw_file_text)
    }
    Row(
        Modifier.fillMaxWidth().clip(WelveTecShapes.surface).background(colors.card),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).clickable(onClick = onOpen).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(40.dp).clip(WelveTecShapes.surface).background(colors.muted),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, tint = colors.foreground) }
            Column(Modifier.weight(1f)) {
                // A blank title falls back to the generic file label, so the row is never left
                // without text.
                Text(
                    entry.title.ifBlank { stringResource(R.string.preview_file) },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = colors.foreground,
                )
                // Hidden when the caller found no caption, size or date to show.
                if (details.isNotBlank()) {
                    Text(
                        details,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.mutedForeground,
                    )
                }
            }
        }
        IconButton(onClick = onShowMessage) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_arrow_right),
                contentDescription = stringResource(R.string.shared_chat_view_message),
                tint = colors.mutedForeground,
            )
        }
    }
}

/**
 * Maps each category to its chip text. The when has no else branch, so a new SharedCategory entry
 * will not compile until it is given a label here.
 */
private fun SharedCategory.label(): Int = when (this) {
    SharedCategory.Media -> R.string.group_tab_media
    SharedCategory.Files -> R.string.picker_files
    SharedCategory.Links -> R.string.shared_chat_links
}
