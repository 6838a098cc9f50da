/*
 * Keeps a per-account local cache of chats in step with the server and exposes it as flows. Reads
 * come from the Room DAOs through collectors keyed on the current account id. Writes come from
 * network fetches (sync, savedChat, refreshChat), socket events (applyRead, applyPresence) and
 * local actions, and all network results pass through one transactional store. Most operations
 * capture the session's self id and generation first and check session.isCurrent again after
 * suspending, so data fetched for an account that has since been switched away is dropped. Pin,
 * archive and notification changes go to ChatFlagsRepository.
 */
package ru.welvetec.core.data

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.welvetec.core.database.ChatDao
import ru.welvetec.core.database.MessageDao
import ru.welvetec.core.database.WelveTecDatabase
import ru.welvetec.core.database.ReadStateDao
import ru.welvetec.core.database.ReadStateEntity
import ru.welvetec.core.database.UserDao
import ru.welvetec.core.database.preserveActivity
import ru.welvetec.core.database.readStateEntities
import ru.welvetec.core.database.toEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ChatsApi
import ru.welvetec.core.network.api.NotificationsRequest
import ru.welvetec.core.network.auth.AccountRequest
import ru.welvetec.core.network.auth.withAccount
import ru.welvetec.core.network.socket.WelveTecSocket

@Singleton
class ChatRepository @Inject constructor(
    internal val chatsApi: ChatsApi,
    internal val chatDao: ChatDao,
    internal val userDao: UserDao,
    internal val messageDao: MessageDao,
    internal val readStateDao: ReadStateDao,
    internal val flagsRepository: ChatFlagsRepository,
    private val socket: WelveTecSocket,
    private val session: SessionRepository,
    private val database: WelveTecDatabase,
    private val connectivity: ConnectivityMonitor,
) {
    /**
     * Reset to Idle whenever the account changes, and otherwise written only by sync while its
     * account is still current.
     */
    private val _status = MutableStateFlow(SyncStatus.Idle)
    val status: StateFlow<SyncStatus> = _status.asStateFlow()
    /**
     * Serializes savedChat, so concurrent callers cannot both miss the cache and both fetch and
     * store the saved chat.
     */
    private val savedChatMutex = Mutex()

    init {
        session.onAccountChanged { _status.value = SyncStatus.Idle }
    }

    /**
     * transformLatest cancels the previous account's collector when accountId emits, so one
     * emitted list never mixes two accounts.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeChats(
        selfId: String,
        archivedOnly: Boolean? = false
    ): Flow<List<ChatListItem>> =
        session.accountId.transformLatest { ObserveChatsCollector(this@ChatRepository, selfId, archivedOnly)(this, it) }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeChat(chatId: String): Flow<ChatSummary?> =
        session.accountId.transformLatest { ObserveChatCollector(this@ChatRepository, chatId)(this, it) }

    /**
     * Returns Idle when no one is signed in or the account changed during the fetch, Offline on
     * any non-cancellation failure, and Synced otherwise. The returned value reflects the outcome
     * even when _status is left untouched because the account is no longer current.
     */
    suspend fun sync(): SyncStatus {
        val owner = session.selfId ?: return SyncStatus.Idle
        val epoch = session.generation
        _status.value = SyncStatus.Syncing
        val summaries = try {
            withAccount(owner, epoch) { chatsApi.list() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (session.isCurrent(owner, epoch)) _status.value = SyncStatus.Offline
            return SyncStatus.Offline
        }
        // A list fetched for a stale account is discarded before anything is written.
        if (!session.isCurrent(owner, epoch)) return SyncStatus.Idle
        // replaceMissing makes this full list authoritative, so cached chats the server no longer
        // returns are deleted.
        store(summaries, owner, replaceMissing = true)
        flagsRepository.refresh()
        if (session.isCurrent(owner, epoch)) _status.value = SyncStatus.Synced
        return SyncStatus.Synced
    }

    suspend fun cachedUser(userId: String, account: String, generation: Long): ru.welvetec.core.model.User? {
        // Checked both before and after the DAO read, so a user row is never returned for an
        // account that changed in between.
        if (!session.isCurrent(account, generation)) return null
        val user = userDao.byIds(listOf(userId), account).firstOrNull()?.toModel()
        return user?.takeIf { session.isCurrent(account, generation) }
    }

    internal suspend fun cachedDirectChat(
        userId: String,
        account: String,
        generation: Long
    ): ChatSummary? {
        if (!session.isCurrent(account, generation)) return null
        // Matches only a two-member chat that holds both the account and userId; for example,
        // members [me, u] match, while the saved chat [me] has size 1 and is skipped.
        val summary = chatDao.directChats(account).firstOrNull { chat ->
            chat.memberIds.size == 2 && account in chat.memberIds && userId in chat.memberIds
        }?.let { chat ->
            val members = userDao.byIds(chat.memberIds, account).map { it.toModel() }
            val last = messageDao.newest(chat.id, account)?.toModel()
            // first() takes a single snapshot of the observed read states instead of collecting
            // the flow.
            val reads = readStateDao.observeChat(chat.id, account).first().map { it.toModel() }
            chat.toModel(members, last, reads)
        }
        return summary?.takeIf { session.isCurrent(account, generation) }
    }

    /**
     * Tries the cache first and then, only when online, the server with an 8-second limit. Returns
     * null when signed out, offline, timed out, failed, or when the account changed.
     */
    suspend fun savedChat(): ChatSummary? {
        val owner = session.selfId ?: return null
        val epoch = session.generation
        return savedChatMutex.withLock {
            if (!session.isCurrent(owner, epoch)) return null
            // The saved-messages chat is the direct chat whose only member is the owner.
            chatDao.directChats(owner).firstOrNull { it.memberIds.singleOrNull() == owner }?.let { chat ->
                val member = userDao.byIds(listOf(owner), owner).firstOrNull()?.toModel() ?: ru.welvetec.core.model.User(owner)
                val last = messageDao.newest(chat.id, owner)?.toModel()
                val reads = readStateDao.observeChat(chat.id, owner).first().map { it.toModel() }
                // This return leaves savedChat itself, so a cache hit never reaches the network
                // path below.
                return if (session.isCurrent(owner, epoch)) chat.toModel(listOf(member), last, reads) else null
            }
            if (!connectivity.online.value) return null
            // withTimeoutOrNull yields null after 8000 ms, and getOrNull yields null on a failed
            // request; either case returns null.
            val summary = withTimeoutOrNull(8_000L) { chatResult { withAccount(owner, epoch) { chatsApi.saved() } }.getOrNull() } ?: return null
            if (!session.isCurrent(owner, epoch)) return null
            store(listOf(summary), owner)
            summary.takeIf { session.isCurrent(owner, epoch) }
        }
    }

    /**
     * Network failures are swallowed here: the cache is left as it was and no error reaches the
     * caller.
     */
    suspend fun refreshChat(chatId: String) {
        val owner = session.selfId ?: return
        val epoch = session.generation
        chatResult { withAccount(owner, epoch) { chatsApi.byId(chatId) } }.getOrNull()?.let { if (session.isCurrent(owner, epoch)) store(listOf(it), owner) }
    }

    suspend fun cacheChat(summary: ChatSummary, accountId: String, generation: Long) {
        if (session.isCurrent(accountId, generation)) store(listOf(summary), accountId)
    }

    /**
     * Wraps ordinary exceptions in a Result but still rethrows cancellation.
     */
    private suspend fun <T> chatResult(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            Result.failure(error)
        }

    /**
     * Runs in one transaction, so observers never see chats whose members, last message or read
     * states are only partly written.
     */
    private suspend fun store(summaries: List<ChatSummary>, owner: String, replaceMissing: Boolean = false) = database.withTransaction {
        val localTimestamp = System.currentTimeMillis()
        // distinctBy collapses a user who appears in several chats into a single upsert.
        val users = summaries.flatMap { it.members }.distinctBy { it.id }.map { it.toEntity(owner) }
        userDao.upsert(users)
        messageDao.upsert(summaries.mapNotNull { it.lastMessage?.toEntity(owner) })
        val chatEntities = summaries.map { summary ->
            val previous = chatDao.byId(summary.id, owner)
            val inserted = summary.toEntity(localTimestamp, owner)
            // Keep the locally tracked sync sequence; chats seen for the first time start at "0".
            inserted.preserveActivity(previous, messageDao.newest(summary.id, owner))
                .copy(syncSequence = previous?.syncSequence ?: "0")
        }
        chatDao.upsert(chatEntities)
        readStateDao.upsert(summaries.flatMap { it.readStateEntities(owner) })
        // Only a full sync deletes; single-chat stores never remove other chats.
        if (replaceMissing) chatDao.deleteMissing(summaries.map { it.id }, owner)
    }

    suspend fun markRead(chatId: String, selfId: String, nowIso: String) = markRead(setOf(chatId), selfId, nowIso)

    /**
     * Does nothing for an empty set or when selfId is not the signed-in account. The local read
     * state is written first; the socket is told only if the account is still current afterwards.
     */
    suspend fun markRead(chatIds: Set<String>, selfId: String, nowIso: String) {
        val owner = session.selfId ?: return
        val epoch = session.generation
        if (owner != selfId || chatIds.isEmpty()) return
        readStateDao.upsert(chatIds.map { ReadStateEntity(owner, it, selfId, nowIso) })
        if (session.isCurrent(owner, epoch)) socket.markRead(chatIds, AccountRequest(owner, epoch))
    }

    /**
     * Events addressed to an account other than the active one are ignored.
     */
    suspend fun applyRead(chatId: String, userId: String, lastReadAt: String?, owner: String) {
        if (session.selfId != owner) return
        readStateDao.upsert(listOf(ReadStateEntity(owner, chatId, userId, lastReadAt)))
    }

    suspend fun applyPresence(userId: String, isOnline: Boolean, lastSeen: String?, owner: String) {
        if (session.selfId != owner) return
        // Presence updates only users already cached, and a null lastSeen keeps the stored value.
        val current = userDao.byIds(listOf(userId), owner).firstOrNull() ?: return
        userDao.upsert(listOf(current.copy(isOnline = isOnline, lastSeen = lastSeen ?: current.lastSeen)))
    }

    suspend fun setPinned(chatId: String, pinned: Boolean) = flagsRepository.setPinned(chatId, pinned)

    suspend fun setArchived(chatId: String, archived: Boolean) = flagsRepository.setArchived(chatId, archived)

    suspend fun updateNotifications(chatId: String, request: NotificationsRequest) = flagsRepository.updateNotifications(chatId, request)

    /**
     * The server call runs first, so a thrown error leaves the local chat, messages and flags
     * untouched. Local cleanup runs only if the account is still current.
     */
    suspend fun leave(chatId: String) {
        val owner = session.selfId ?: return
        val epoch = session.generation
        withAccount(owner, epoch) { chatsApi.leave(chatId) }
        if (session.isCurrent(owner, epoch)) {
            chatDao.delete(chatId, owner)
            messageDao.clearChat(chatId, owner)
            flagsRepository.forget(chatId)
        }
    }

    /**
     * Same order as leave: the server delete, then local cleanup only while the account is
     * current.
     */
    suspend fun delete(chatId: String) {
        val owner = session.selfId ?: return
        val epoch = session.generation
        withAccount(owner, epoch) { chatsApi.delete(chatId) }
        if (!session.isCurrent(owner, epoch)) return
        chatDao.delete(chatId, owner)
        messageDao.clearChat(chatId, owner)
        flagsRepository.forget(chatId)
    }
}
