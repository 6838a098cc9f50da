/*
 * Streams the owner's chat list into a collector, built by ChatListAssembler with archivedOnly
 * bound through curry. A null owner, or any owner other than selfId, gets one empty list.
 * Otherwise five sources are combined, deduplicated and run on Dispatchers.Default.
 */
package ru.welvetec.core.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

@OptIn(
    kotlinx.coroutines.ExperimentalCoroutinesApi::class,
)
internal class ObserveChatsCollector(
    private val repository: ChatRepository,
    private val selfId: String,
    private val archivedOnly: Boolean?,
) {
    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<List<ChatListItem>>,
        owner: String?,
    ) {
        collector.emitAll(
        if (owner == null || owner != selfId) flowOf(emptyList()) else
            combine(
                repository.chatDao.observeAll(owner).distinctUntilChanged().transformLatest { rows ->
                    // Re-emit the rows each time a pending mute period ends.
                    val now = System.currentTimeMillis()
                    // Deadlines come only from rows not flagged muted, and the sorted set drops
                    // duplicates and orders them; with now at 1000 and values 5000, 3000 and 5000,
                    // the rows are re-emitted at 3000, then at 5000.
                    val deadlines = rows.asSequence()
                        .filterNot { it.muted }
                        .map { activityTime(it.muteUntil) }
                        .filter { it > now }
                        .toSortedSet()
                    // transformLatest cancels these waits when new rows arrive, so deadlines from
                    // older rows are dropped.
                    emit(rows)
                    for (deadline in deadlines) {
                        // Re-reads the clock after each delay and waits again if woken before the
                        // deadline.
                        while (deadline > System.currentTimeMillis()) {
                            delay(deadline - System.currentTimeMillis())
                        }
                        emit(rows)
                    }
                },
                repository.userDao.observeAll(owner).distinctUntilChanged(),
                repository.readStateDao.observeAll(owner).distinctUntilChanged(),
                repository.flagsRepository.flags,
                repository.messageDao.observeInboxMessages(owner).distinctUntilChanged(),
                    ::ChatListAssembler.curry(archivedOnly),
            )
                .distinctUntilChanged()
                .flowOn(Dispatchers.Default)
    )
    }
}
