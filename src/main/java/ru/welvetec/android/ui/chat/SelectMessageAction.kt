package ru.welvetec.android.ui.chat

import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.welvetec.core.model.Message

/** Message-menu action that adds this message to the selection. */
internal class SelectMessageAction(
    private val selectedIds: SnapshotStateList<String>,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        // Adds without checking presence, so repeated calls can store the id twice.
        selectedIds.add(message.id)
    }
}
