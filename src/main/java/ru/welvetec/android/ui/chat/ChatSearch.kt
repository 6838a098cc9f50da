/*
 * Builds a full-screen search over a chat's messages, plus a bottom bar that steps through the
 * matches of a chosen search. ChatSearch keeps the search state: the saved query, a retry counter,
 * the server result, a started flag and local cache matches. Each piece is keyed so that a new
 * term clears it. A debounced effect asks the server through find while a second effect scans
 * cached messages on a background thread. The mutable holders themselves, not their values, go to
 * ChatSearchContent, so that composable reads and sets the same state. SearchMatchCard draws one
 * hit with its match highlighted.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

@Composable
fun ChatSearch(
    onClose: () -> Unit,
    find: suspend (String) -> Result<List<Message>>,
    members: List<User>,
    onOpenMessage: (ChatSearchSelection) -> Unit,
    cachedMessages: List<Message> = emptyList(),
    online: Boolean = true,
    selection: ChatSearchSelection? = null,
) {
    // rememberSaveable keeps the typed text across recreation, and it starts from the selection's
    // query so reopening the dialog restores the last search.
    val queryHolder = rememberSaveable { mutableStateOf(selection?.query.orEmpty()) }
    var query by queryHolder
    // Every key below uses the trimmed term, so typing a trailing space neither restarts a search
    // nor clears its results.
    val term = query.trim()
    // Resets to 0 on each new term; raising it keys a fresh result and started flag and relaunches
    // the remote effect, which is how a retry works.
    val attemptHolder = remember(term) { mutableIntStateOf(0) }
    var attempt by attemptHolder
    // Keyed on term, attempt and online, so any change drops to null and an old term's response is
    // never shown; null means no response yet.
    val resultHolder = remember(term, attempt, online) { mutableStateOf<Result<List<Message>>?>(null) }
    var result by resultHolder
    // Stays false through the debounce and turns true only once the request is actually sent.
    val startedHolder = remember(term, attempt, online) { mutableStateOf(false) }
    var started by startedHolder
    // Null until the local scan for this term finishes, and it stays null for terms shorter than
    // two characters.
    val cachedMatchesHolder = remember(term) { mutableStateOf<List<Message>?>(null) }
    var cachedMatches by cachedMatchesHolder
    // Lets a running effect call the newest find lambda without being restarted when the caller
    // passes a new one.
    val currentFind by rememberUpdatedState(find)
    // A change of any key cancels the running block; typing "he" then "hel" within 250 ms cancels
    // the first during its delay, so only "hel" is queried.
    LaunchedEffect(term, attempt, online) {
        // With fewer than two characters or while offline, nothing is sent and result stays null.
        if (term.length >= 2 && online) {
            // Debounce typing; retries start right away.
            if (attempt == 0) delay(250)
            started = true
            // Result.map touches only a success, so a failure passes through unchanged. Sorting by
            // createdAt descending puts the newest match at index 0, which the navigation arrows
            // rely on.
            val response = currentFind(term).map { messages ->
                withContext(Dispatchers.Default) {
                    messages.sortedByDescending { it.createdAt }
                }
            }
            // Stops here if the effect was cancelled while find or the sort was suspended, so a
            // late response is not written.
            ensureActive()
            result = response
        }
    }
    // Runs whether or not the device is online, and reruns when the cache list changes so new
    // messages are picked up for the same term.
    LaunchedEffect(term, cachedMessages) {
        if (term.length >= 2) {
            cachedMatches = findCachedMessages(cachedMessages, term)
        }
    }
    // associateBy keeps the last user for a repeated id.
    val membersById = remember(members) { members.associateBy(User::id) }
    val focusRequester = remember { FocusRequester() }
    // Uses the first configured locale; the formatter below is rebuilt only when the locale or
    // time zone changes.
    val locale = LocalConfiguration.current.locales[0]
    val zoneId = ZoneId.systemDefault()
    val dateFormat = remember(locale, zoneId) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).withLocale(locale).withZone(zoneId)
    }
    // The selected message is highlighted only while the trimmed query still equals the
    // selection's query, so any edit clears the highlight.
    val selectedMessageId = selection?.takeIf { it.query == term }?.messageId
    // Platform default width is off and decorFitsSystemWindows is false, so the dialog fills the
    // screen and its content must handle insets itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val keyboard = LocalSoftwareKeyboardController.current
        val focusManager = LocalFocusManager.current
        val colors = WelveTecThemeTokens.colors
        Surface(Modifier.fillMaxSize(), color = colors.background) {
            ChatSearchContent(
                selection = selection,
                term = term,
                online = online,
                selectedId = selectedMessageId,
                colors = colors,
                membersById = membersById,
                dateFormat = dateFormat,
                keyboard = keyboard,
                onOpenMessage = onOpenMessage,
                onClose = onClose,
                focusRequester = focusRequester,
                resultHolder = resultHolder,
                startedHolder = startedHolder,
                attemptHolder = attemptHolder,
                focusManager = focusManager,
                queryHolder = queryHolder,
                cachedMatchesHolder = cachedMatchesHolder,
            )
        }
    }
}

/**
 * Shows the active query and "position of total", opens the results on a tap, and moves between
 * matches. onMove receives the target index, and its bounds are enforced only by the arrows'
 * enabled flags. While loading, a spinner replaces the search icon.
 */
@Composable
fun ChatSearchNavigation(
    selection: ChatSearchSelection,
    loading: Boolean,
    onMove: (index: Int) -> Unit,
    onResults: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val shape = WelveTecShapes.surface
    // Padding outside liquidGlass gives the bar its margin, and padding inside it gives the inner
    // inset; the navigation bar and IME padding keep the bar above the keyboard.
    Row(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .liquidGlass(shape)
            .padding(start = 4.dp, end = 4.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .weight(1f)
                .heightIn(min = 48.dp)
                .clip(shape)
                .clickable(
                    onClickLabel = stringResource(R.string.chat_search_show_results),
                    role = Role.Button,
                    onClick = onResults,
                )
                .padding(start = 10.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (loading) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    color = colors.brand,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_search),
                    null,
                    Modifier.size(20.dp),
                    tint = colors.brand,
                )
            }
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    selection.query,
                    color = colors.foreground,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The index is 0-based, so index 0 of five ids is shown with the arguments 1 and
                // 5.
                Text(
                    stringResource(
                        R.string.chat_search_match_position,
                        selection.index + 1,
                        selection.messageIds.size,
                    ),
                    color = colors.mutedForeground,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                )
            }
        }
        // Older means a higher index; with five matches this arrow is disabled at index 4. With no
        // ids, lastIndex is -1, so both arrows are disabled.
        IconButton(onClick = { onMove(selection.index + 1) }, enabled = selection.index < selection.messageIds.lastIndex) {
            ChatSearchUpIcon()
        }
        IconButton(onClick = { onMove(selection.index - 1) }, enabled = selection.index > 0) {
            ChatSearchDownIcon()
        }
        IconButton(onClick = onClose) { ChatSearchCloseIcon() }
    }
}

/**
 * Shows one hit as an avatar, a sender name, an optional date and up to three lines of snippet.
 */
@Composable
private fun SearchMatchCard(
    message: Message,
    sender: User?,
    dateFormat: DateTimeFormatter,
    term: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // The date is null when createdAt does not parse as an instant, and then the date text is left
    // out.
    val date = remember(message.createdAt, dateFormat) {
        parseSearchDate(message.createdAt)?.let(dateFormat::format)
    }
    val content = remember(message) { MessagePreview.label(message) }
    val label = when (content) {
        is MessagePreview.Label.Res -> stringResource(content.id)
        is MessagePreview.Label.Text -> content.value
    }
    val snippet = remember(label, term, colors.brand) {
        buildAnnotatedString {
            // Searches the preview label rather than the raw content and ignores case, so the
            // highlight keeps the label's own casing; it may find nothing when the preview differs
            // from the content.
            val start = label.indexOf(term, ignoreCase = true)
            if (start < 0) {
                // With no match, the card shows the first 240 characters and adds an ellipsis if
                // the label was cut.
                append(label.take(240))
                if (label.length > 240) append("…")
            } else {
                // The window spans 32 characters before the match and 160 after it. For a
                // 500-character label with a 5-character term at 100, the window runs from 68 to
                // 265, with an ellipsis on both sides.
                val matchStart = maxOf(start - 32, 0)
                val matchEnd = minOf(start + term.length + 160, label.length)
                if (matchStart > 0) append("…")
                append(label.substring(matchStart, start))
                withStyle(SpanStyle(color = colors.brand, fontWeight = FontWeight.SemiBold)) {
                    append(label.substring(start, start + term.length))
                }
                append(label.substring(start + term.length, matchEnd))
                if (matchEnd < label.length) append("…")
            }
        }
    }
    // Falls back to the unknown-sender text when the sender is missing or its name is blank.
    val name = sender?.bestName?.takeIf(String::isNotBlank) ?: stringResource(R.string.chat_unknown_sender)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .background(if (selected) colors.brand.copy(alpha = 0.14f) else colors.card)
            .selectable(selected = selected, onClick = onClick, role = Role.Button)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The avatar is seeded by senderId, so it stays stable even when no user is found for that
        // id.
        Avatar(
            seed = message.senderId,
            name = name,
            size = 34.dp,
            avatarUrl = sender?.avatarUrl,
            profileColor = sender?.profileColor,
        )
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    name,
                    Modifier.weight(1f),
                    color = colors.foreground,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (date != null) {
                    Text(
                        date,
                        color = colors.mutedForeground,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                    )
                }
            }
            Text(
                snippet,
                color = colors.foreground,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Any parse failure yields null instead of an exception.
 */
internal fun parseSearchDate(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()

/**
 * Lists up to 50 cached messages whose raw content contains the term, ignoring case, starting from
 * the end of the list. The lazy sequence stops scanning once 50 are found.
 */
private suspend fun findCachedMessages(messages: List<Message>, term: String): List<Message> =
    withContext(Dispatchers.Default) {
        // The filter lambda is not suspending, so it checks this captured context on every
        // element; a new term then cancels a long scan quickly.
        val searchContext = currentCoroutineContext()
        messages.asReversed().asSequence()
            .filter { searchContext.ensureActive(); it.content.contains(term, ignoreCase = true) }
            .take(50)
            .toList()
    }

@Composable
internal fun SearchHint(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = WelveTecThemeTokens.colors.mutedForeground,
    )
}

/** The step to an older match: results run newest first, so it moves to a higher index. */
@Composable
private fun ChatSearchUpIcon() {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_chevron_up),
        contentDescription = stringResource(R.string.chat_search_older),
        tint = WelveTecThemeTokens.colors.foreground,
    )
}

/** The step to a newer match, towards index 0. */
@Composable
private fun ChatSearchDownIcon() {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_chevron_down),
        contentDescription = stringResource(R.string.chat_search_newer),
        tint = WelveTecThemeTokens.colors.foreground,
    )
}

@Composable
private fun ChatSearchCloseIcon() {
    // The close icon uses the muted tint, unlike the foreground-tinted step arrows.
    Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_x),
        contentDescription = stringResource(R.string.chat_search_close),
        tint = WelveTecThemeTokens.colors.mutedForeground,
    )
}
