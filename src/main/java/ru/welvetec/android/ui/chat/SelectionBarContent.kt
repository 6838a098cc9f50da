/*
 * Builds the multi-select action bar from the shared selection IDs and chat UI state, recomputed
 * on each recomposition. Actions write back into the shared mutable states: copy and delete clear
 * the selection, while forward only raises the forwarding flag.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message

internal class SelectionBarContent(
    private val clipboard: ClipboardManager,
    private val deleteAsk: MutableState<List<Message>?>,
    private val state: State<ChatUiState>,
    private val selectedIds: SnapshotStateList<String>,
    private val forwardingMany: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // Selected messages, in the order they appear in the chat state.
        val chosen = state.value.messages
            .filter { it.id in selectedIds }
        SelectionBar(
            count = chosen.size,
            canDelete = chosen.isNotEmpty() && chosen.all { it.delivery == DeliveryState.Sent },
            canForward = chosen.isNotEmpty() && chosen.all { MessageCards.canForward(it.content) },
            onClose = { selectedIds.clear() },
            onCopy = {
                val text = chosen.joinToString("\n") {
                    // Content is copied raw when ForwardCodec.body returns null, and the messages
                    // are joined one per line.
                    ForwardCodec.body(it.content)
                        ?: it.content
                }
                clipboard.setText(AnnotatedString(text))
                selectedIds.clear()
            },
            onForward = { forwardingMany.value = true },
            onDelete = { deleteAsk.value = chosen; selectedIds.clear() },
        )
    }
}
