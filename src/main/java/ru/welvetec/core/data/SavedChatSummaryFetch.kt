/*
 * Runs SavedChatFetch inside withAccount with the stored owner and epoch and returns the summary
 * it loads.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.auth.withAccount

internal class SavedChatSummaryFetch(
    private val owner: String,
    private val epoch: Long,
    private val repository: ChatRepository,
) {
    suspend fun load(): ChatSummary = withAccount(owner, epoch) { SavedChatFetch(repository).load() }
}
