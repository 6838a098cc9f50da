/*
 * Streams the summary of one chat, as seen by a given owner, into a caller-supplied collector.
 * With an owner, it combines four flows (the chat row, the owner's users, the read states for the
 * chat and the message preview) into a ChatSummary. It emits only changed values and runs the
 * combine on Dispatchers.Default.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn

import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.ChatSummary

@OptIn(
    kotlinx.coroutines.ExperimentalCoroutinesApi::class,
)
internal class ObserveChatCollector(
    private val repository: ChatRepository,
    private val chatId: String,
) {
    /**
     * Suspends while the sources keep emitting; combine produces nothing until each of the four
     * flows has emitted at least once.
     */
    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<ChatSummary?>,
        owner: String?,
    ) {
        collector.emitAll(
        if (owner == null) {
            // A null owner yields a single null, after which the call returns.
            flowOf(null)
        } else {
            combine(
                repository.chatDao.observe(chatId, owner),
                repository.userDao.observeAll(owner),
                repository.readStateDao.observeChat(
                    chatId,
                    owner,
                ),
                repository.messageDao.observeChatPreview(
                    chatId,
                    owner,
                ).distinctUntilChanged(),
            ) { chat, users, reads, preview ->
                // Map Room entities to domain models; no chat row means no summary.
                chat?.toModel(
                    users.map { it.toModel() },
                    preview?.toModel(),
                    reads.map { it.toModel() },
                )
            }
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
        }
    )
    }
}
