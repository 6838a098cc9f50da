/*
 * Renders the body of a share sheet from values the caller computes, with invoke placing a header,
 * a scrolling list and a fixed footer inside a width-capped column. The list holds the payload
 * editor, the filter field, an empty-state message and one row per visible target. The footer
 * shows the chosen destination, the send status and the send button. The class keeps no mutable
 * state of its own beyond the filter state and focus manager it is given, and user actions reach
 * the caller only through the four callbacks.
 */
package ru.welvetec.android.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.core.designsystem.theme.WelveTecColors

// uses: ShareDraft, ShareEmpty, ShareHeader, SharePayload, ShareQuery, ShareStatus, ShareTarget, ShareTargetItem
internal class SharePickerBoxContent(
    private val draft: ShareDraft,
    private val fileNames: List<String>,
    private val canEdit: Boolean,
    private val textTooLong: Boolean,
    private val visible: List<ShareTarget>,
    private val destination: ShareTarget?,
    private val canSend: Boolean,
    private val filter: MutableState<String>,
    private val focus: FocusManager,
    private val shape: RoundedCornerShape,
    private val colors: WelveTecColors,
    private val query: String,
    private val onSelect: (String) -> Unit,
    private val onText: (String) -> Unit,
    private val onClose: () -> Unit,
    private val onSend: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // On short viewports the header scrolls with the list instead of staying pinned
        val shortViewport = scope.maxHeight < 300.dp
        // The width is capped at 600 dp on wide screens, while the height fills the available box.
        Column(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            if (!shortViewport) {
                // Close is disabled while draft.sending is true, so the sheet cannot be dismissed
                // during a send; the scrolling copy below follows the same rule.
                ShareHeader(onClose = onClose, closeEnabled = !draft.sending)
            }
            // weight(1f) gives the list whatever height the header and footer leave, which keeps
            // the footer pinned at the bottom; selectableGroup marks the target rows as one
            // selection set for accessibility.
            LazyColumn(
                modifier = Modifier.weight(1f).selectableGroup(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (shortViewport) {
                    // Exactly one of the two header placements renders for any given height.
                    item(key = "share-header") { ShareHeader(onClose = onClose, closeEnabled = !draft.sending) }
                }
                item(key = "share-payload") {
                    SharePayload(draft, fileNames, onText, canEdit, textTooLong)
                }
                item(key = "share-query") { ShareQuery(draft, focus, filter, shape) }
                // The query is passed so the empty message can refer to what the user typed.
                if (visible.isEmpty()) item(key = "share-empty") { ShareEmpty(query, colors) }
                // Keys are built from the chat id, so every target in visible needs a distinct
                // chat id, since lazy list keys must be unique.
                items(count = visible.size, key = { "target-${visible[it].chat.id}" }) { index ->
                    ShareTargetItem(visible[index], draft, canEdit, focus, onSelect)
                }
            }
            HorizontalDivider(color = colors.hairline)
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = if (shortViewport) 4.dp else 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The destination line appears only once a target is chosen, and a long name is
                // cut to one line with an ellipsis.
                destination?.let {
                    Text(
                        stringResource(R.string.share_destination, it.name),
                        color = colors.foreground,
                        style = MaterialTheme.typography.labelLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                ShareStatus(draft)
                PrimaryButton(
                    text = stringResource(
                        when {
                            // The order of the branches matters: with sending true and sentFiles 2
                            // the label is share_sending; with sending false, sentFiles 2 and
                            // failed true it is share_retry_remaining; with failed true and
                            // sentFiles 0 it reuses chat_search_retry.
                            draft.sending -> R.string.share_sending
                            draft.sentFiles > 0 -> R.string.share_retry_remaining
                            draft.failed -> R.string.chat_search_retry
                            else -> R.string.share_send
                        },
                    ),
                    onClick = { focus.clearFocus(); onSend() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSend,
                )
            }
        }
    }
}
