/*
 * Fetches one chat summary by id, running ChatByIdFetch inside withAccount with the stored owner
 * and epoch.
 */
package ru.welvetec.core.data

import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.auth.withAccount

internal class RefreshChatSummaryFetch(
    private val owner: String,
    private val epoch: Long,
    private val repository: ChatRepository,
    private val chatId: String,
) {
    suspend fun load(): ChatSummary = withAccount(owner, epoch) { ChatByIdFetch(repository, chatId).load() }
}
