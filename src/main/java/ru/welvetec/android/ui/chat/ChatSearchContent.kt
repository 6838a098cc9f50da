/*
 * Renders the in-chat message search screen: a query field with back and clear buttons, then a
 * hint, a progress bar, an error row with retry, and a list of matches with highlighted text and
 * an author and date line. All search state lives in holders owned by the caller. This code reads
 * the result, the started flag and the cached matches, and writes only the query and the attempt
 * counter. Incrementing the attempt counter is how the screen asks for a new search. Tapping a
 * match passes the ids of every visible match and the tapped position to onOpenMessage.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import java.time.Instant
import java.time.format.DateTimeFormatter
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.User

/**
 * Note that `term` drives the length checks, highlighting and the selection, while `query` is only
 * the text shown in the field.
 */
@androidx.compose.runtime.Composable
@Suppress("LongMethod")
internal fun ChatSearchContent(
    selection: ChatSearchSelection?,
    term: String,
    online: Boolean,
    selectedId: String?,
    colors: WelveTecColors,
    membersById: Map<String, User>,
    dateFormat: DateTimeFormatter,
    keyboard: SoftwareKeyboardController?,
    onOpenMessage: (ChatSearchSelection) -> Unit,
    onClose: () -> Unit,
    focusRequester: FocusRequester,
    resultHolder: MutableState<Result<List<Message>>?>,
    startedHolder: MutableState<Boolean>,
    attemptHolder: MutableIntState,
    focusManager: FocusManager,
    queryHolder: MutableState<String>,
    cachedMatchesHolder: MutableState<List<Message>?>,
) {
    // A null result means no outcome yet. Otherwise it holds either the matched messages or a
    // failure.
    val resultState by resultHolder
    val started by startedHolder
    // This is bumped from two places, the IME Search action and the retry button.
    var attempt by attemptHolder
    var query by queryHolder
    val cachedMatches by cachedMatchesHolder

    Column(
        modifier = Modifier
            .safeDrawingPadding()
            // Keep the search field and the matches above the IME.
            .imePadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 8.dp, end = 14.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
            }
            OutlinedTextField(
                query,
                {
                    // Input is capped at 240 characters, so a longer paste keeps only its first
                    // 240.
                    query = it.take(240)
                },
                Modifier.weight(1f).focusRequester(focusRequester),
                placeholder = { Text("Поиск по сообщениям") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = if (query.isNotEmpty()) {
                    {
                        IconButton(
                            {
                                // The query is cleared and the field refocused with the keyboard
                                // shown, so typing can resume without another tap.
                                query = ""
                                focusRequester.requestFocus()
                                keyboard?.show()
                            },
                        ) {
                            Icon(Icons.Default.Clear, "Очистить")
                        }
                    }
                } else {
                    // A null trailing icon hides the clear button while the field is empty.
                    null
                },
                singleLine = true,
                shape = WelveTecShapes.surface,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        if (term.length >= 2) {
                            // Retry only after a failure or when no search has started yet.
                            if (online) {
                                // A new attempt is requested only after a failure or before any
                                // search has started. For example, with a null result and started
                                // = true a search is in flight, so pressing Search again does not
                                // restart it. A success is left alone too.
                                if (resultState?.isFailure == true || (resultState == null && !started)) {
                                    attempt += 1
                                }
                            }
                            // The keyboard is dismissed for any term of two or more characters,
                            // even offline or when no new attempt was requested.
                            keyboard?.hide()
                            focusManager.clearFocus()
                        }
                    },
                ),
            )
        }

        // Copying into a local val allows the null and failure checks below to smart-cast.
        val result: Result<List<Message>>? = resultState
        // This is null both while loading and after a failure, and only a success yields a list.
        val matches: List<Message>? = result?.getOrNull()
        // Falls back to the cached matches until the search has succeeded.
        val visibleMatches: List<Message>? = matches ?: cachedMatches

        // Searches need at least two characters.
        if (term.length < 2) {
            // A one-character term such as "a" shows only this hint, with no progress bar, error
            // row or list.
            SearchHint(stringResource(R.string.chat_search_hint))
        } else {
            // Online with no result yet means a search is pending.
            if (online && result == null) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shown while the visible matches come from the local cache.
            if (matches == null && (!online || result?.isFailure == true || !visibleMatches.isNullOrEmpty())) {
                SearchHint(stringResource(R.string.chat_search_cached))
            }
            if (result?.isFailure == true) {
                // This row appears only for a failed result, whether or not matches from the cache
                // are also shown below.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.chat_search_error),
                        Modifier.weight(1f),
                        color = colors.mutedForeground,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        {
                            // Unlike the IME action, retry does not check `online`, so it bumps
                            // the attempt counter even offline.
                            attempt += 1
                        },
                    ) { Text(stringResource(R.string.reconnect)) }
                }
            }
            // This requires a non-null empty list. When both the result and the cache are null,
            // neither this branch nor the list is shown. While online and pending, an empty cache
            // shows nothing here.
            if (visibleMatches?.isEmpty() == true && (!online || result != null)) {
                SearchHint(
                    stringResource(
                        if (matches != null) R.string.chat_search_empty
                        else R.string.chat_search_cached_empty,
                    ),
                )
            } else if (!visibleMatches.isNullOrEmpty()) {
                val listState = rememberLazyListState()
                // The ids are recomputed only when a different matches list instance arrives. They
                // feed both the scroll effect and the selection built on tap.
                val itemIds = remember(visibleMatches) { visibleMatches.map { message -> message.id } }
                // The effect is relaunched whenever the id list or the selected id changes, so a
                // new result set can scroll to a selection made earlier.
                LaunchedEffect(itemIds, selectedId) {
                    // Scroll only once the selected message is part of the rendered results.
                    if (!selectedId.isNullOrEmpty() && selectedId in itemIds) {
                        listState.animateScrollToItem(index = itemIds.indexOf(selectedId))
                    }
                }
                // The size is passed twice, once to choose the plural form and once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.chat_search_result_count, visibleMatches.size, visibleMatches.size),
                    Modifier.padding(start = 16.dp, top = 6.dp, bottom = 8.dp),
                    color = colors.mutedForeground,
                    style = MaterialTheme.typography.labelLarge,
                )
                androidx.compose.foundation.lazy.LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Message IDs are unique, so they serve as stable item keys.
                    itemsIndexed(
                        visibleMatches,
                        key = { _, message -> message.id },
                    ) { _, match ->
                        ListItem(
                            headlineContent = { Text(formatHighlightedResult(match.content, term)) },
                            supportingContent = {
                                Text(
                                    searchResultMeta(
                                        author = membersById[match.senderId]?.bestName,
                                        timestampMillis = parseSearchDate(match.createdAt)?.toEpochMilli(),
                                        formatter = dateFormat,
                                    ),
                                )
                            },
                            tonalElevation = if (match.id == selectedId) 2.dp else 0.dp,
                            modifier = Modifier.clickable {
                                // The selection carries `term` rather than the raw field text,
                                // plus the full id list, so the opened view can step through
                                // neighbouring matches.
                                keyboard?.hide()
                                onOpenMessage(
                                    ChatSearchSelection(
                                        query = term,
                                        messageIds = itemIds,
                                        index = itemIds.indexOf(match.id),
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    // A Unit key runs this effect once when the screen enters composition, after the
    // focusRequester modifier is attached. It focuses the field only when no selection was passed
    // in.
    LaunchedEffect(Unit) {
        if (selection == null) focusRequester.requestFocus()
    }
}

/** The result text with every case-insensitive occurrence of [term] in bold. */
private fun formatHighlightedResult(text: String, term: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // This guard matters because indexOf with an empty term returns 0 and advancing by a length of
    // 0 would loop forever.
    if (term.isEmpty()) return@buildAnnotatedString
    // Matching ignores case, but the bold range is taken from term.length at the found index.
    var start = text.indexOf(term, ignoreCase = true)
    while (start >= 0) {
        addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, start + term.length)
        // The scan resumes after the end of the previous match, so overlapping occurrences are not
        // bolded. For example, "aa" in "aaa" bolds only characters 0 to 2.
        start = text.indexOf(term, start + term.length, ignoreCase = true)
    }
}

/** "author · date" for a result, leaving out whichever part is unknown. */
private fun searchResultMeta(author: String?, timestampMillis: Long?, formatter: DateTimeFormatter): String =
    listOfNotNull(
        author?.takeIf { it.isNotBlank() },
        timestampMillis?.let { formatter.format(Instant.ofEpochMilli(it)) },
    ).joinToString(" · ")
