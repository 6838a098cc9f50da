/*
 * Applies the result of drafts.refresh to composer, only when refresh is set.
 */
package ru.welvetec.android.ui.chat

internal suspend fun ChatViewModel.restoreDraft(owner: String, generation: Long, targetChatId: String, refresh: Boolean) {
    if (!refresh) return
    // Snapshot taken before the suspend; any draftRevision change meanwhile discards the restored
    // draft.
    val revision = draftRevision
    val restored = drafts.refresh(owner, generation, targetChatId) ?: return
    if (chatId.value == targetChatId && session.isCurrent(owner, generation) &&
        draftRevision == revision && composing.value !is Composing.Edit
    ) composer.value = restored
}
