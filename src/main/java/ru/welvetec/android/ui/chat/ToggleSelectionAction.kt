package ru.welvetec.android.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.welvetec.core.model.Message

/** Selection-mode action that toggles this message in/out of the selection. */
internal class ToggleSelectionAction(
    private val selectedIds: SnapshotStateList<String>,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // remove returns false when the id is absent, so each call either removes or adds it.
        if (!selectedIds.remove(message.id)) selectedIds.add(message.id)
    }
}
