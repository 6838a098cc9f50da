package ru.welvetec.core.data

import androidx.room.withTransaction
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.welvetec.core.database.ChatDao
import ru.welvetec.core.database.MessageDao
import ru.welvetec.core.database.OutboxDao
import ru.welvetec.core.database.OutboxEntity
import ru.welvetec.core.database.WelveTecDatabase
import ru.welvetec.core.database.toEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.DeliveryState
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.Reaction
import ru.welvetec.core.network.api.DeletedMessageResponse
import ru.welvetec.core.network.api.EditMessageRequest
import ru.welvetec.core.network.api.MessagesApi
import ru.welvetec.core.network.auth.withAccount
import ru.welvetec.core.network.socket.WelveTecSocket

/**
 * Messages of the signed-in account: the Room cache is the source the UI observes, the server
 * fills it. Sending goes through the outbox: an optimistic row (id "local_<localId>") and an
 * outbox entry are stored first, then the socket delivers it with an acknowledgement. A message
 * that could not be sent stays in the outbox and goes out on the next flush (every reconnect).
 */
@Singleton
class MessageRepository @Inject constructor(
    internal val messagesApi: MessagesApi,
    internal val messageDao: MessageDao,
    internal val outboxDao: OutboxDao,
    private val chatDao: ChatDao,
    private val socket: WelveTecSocket,
    private val json: Json,
    private val session: SessionRepository,
    private val messageSync: MessageSyncRepository,
    private val database: WelveTecDatabase,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val outboxMutex = Mutex()

    /** The cached messages of a chat, oldest first. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeMessages(chatId: String): Flow<List<Message>> =
        session.accountId.transformLatest { emitChatMessages(this, it, chatId) }

    /** The cached pinned messages of a chat, newest first. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observePinned(chatId: String): Flow<List<Message>> =
        PinnedMessagesMapFlow(session.accountId.transformLatest(PinnedFlatMapLatestTransform(this, chatId)::invoke))

    /** Loads the newest page of a chat into the cache, then catches up on missed events. */
    suspend fun refresh(chatId: String): HistoryPage = history(chatId, before = null)

    /** Loads the page before the oldest cached server message. */
    suspend fun loadOlder(chatId: String): HistoryPage {
        val owner = session.selfId ?: return HistoryPage(0, hasMore = false)
        return history(chatId, before = messageDao.oldestCreatedAt(chatId, owner))
    }

    private suspend fun history(chatId: String, before: String?): HistoryPage {
        val owner = session.selfId ?: return HistoryPage(0, hasMore = false)
        val epoch = session.generation
        val page = try {
            withAccount(owner, epoch) { messagesApi.history(chatId, PAGE_SIZE, before) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return HistoryPage(0, hasMore = false, offline = true)
        }
        if (!session.isCurrent(owner, epoch)) return HistoryPage(0, hasMore = false)
        cacheHistory(page, owner)
        if (before == null) messageSync.sync(chatId)
        return HistoryPage(page.size, hasMore = page.size >= PAGE_SIZE)
    }

    /** Loads the messages around [messageId]; true when that message is now cached. */
    suspend fun loadAround(chatId: String, messageId: String): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        val window = runCatching { withAccount(owner, epoch) { messagesApi.around(chatId, messageId) } }
            .getOrElse { if (it is CancellationException) throw it else return false }
        if (!session.isCurrent(owner, epoch)) return false
        cacheAround(window, owner)
        return window.any { it.id == messageId }
    }

    /** Caches the chat's pinned messages; false when the request failed. */
    suspend fun loadPinned(chatId: String): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        val pinned = runCatching { withAccount(owner, epoch) { messagesApi.pinned(chatId) } }
            .getOrElse { if (it is CancellationException) throw it else return false }
        if (!session.isCurrent(owner, epoch)) return false
        pinned.forEach { cacheDelivered(it, owner) }
        return true
    }

    /** Reloads the newest page when any of [messageIds] is cached, so their state is the server's. */
    suspend fun refreshIfKnown(chatId: String, messageIds: Collection<String>) {
        val owner = session.selfId ?: return
        if (messageIds.any { messageDao.byId(it, owner) != null }) refresh(chatId)
    }

    suspend fun search(chatId: String, query: String): Result<List<Message>> {
        val owner = session.selfId ?: return Result.failure(IllegalStateException("No account"))
        val task = SearchMatchesTask(owner, session.generation, this, chatId, query)
        return runCatching { task(scope) }.onFailure { if (it is CancellationException) throw it }
    }

    suspend fun media(chatId: String): Result<List<Message>> {
        val owner = session.selfId ?: return Result.failure(IllegalStateException("No account"))
        return runCatching { loadMedia(owner, session.generation, chatId) }
            .onFailure { if (it is CancellationException) throw it }
    }

    /**
     * Queues [content] for [chatId] and starts delivering it. Returns the local id, or "" when
     * [senderId] is not the signed-in account.
     */
    suspend fun send(chatId: String, senderId: String?, content: String, replyToId: String? = null): String {
        val owner = session.selfId ?: return ""
        if (senderId != owner || chatId.isEmpty()) return ""
        val localId = UUID.randomUUID().toString()
        // Fixed-width (nine fraction digits), so the outbox's text order is the order of sending;
        // Instant.toString() drops trailing zero groups.
        val createdAt = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
        val optimistic = Message(
            id = LOCAL_PREFIX + localId,
            chatId = chatId,
            senderId = owner,
            content = content,
            replyToId = replyToId,
            createdAt = createdAt,
            delivery = DeliveryState.Pending,
            localId = localId,
        )
        SendMessageAction(this, optimistic, owner, localId, chatId, content, replyToId, createdAt)()
        scope.launch { flushOutbox() }
        return localId
    }

    /** Sends every queued message of the signed-in account that is not failed or in flight. */
    suspend fun flushOutbox() {
        val owner = session.selfId ?: return
        val epoch = session.generation
        outboxMutex.withLock {
            for (snapshot in outboxDao.all(owner)) {
                if (!session.isCurrent(owner, epoch) || !socket.isConnected()) return
                val entry = outboxDao.byLocalId(snapshot.localId, owner) ?: continue
                if (entry.inFlight || !entry.retryable) continue
                deliver(entry, owner)
            }
        }
    }

    private suspend fun deliver(entry: OutboxEntity, owner: String) {
        outboxDao.setInFlight(entry.localId, true, owner)
        setDelivery(entry.localId, owner, DeliveryState.Sending)
        val ack = socket.emitWithAck("message:send", entry.sendPayload(), owner) as? JsonObject
        val error = (ack?.get("error") as? JsonPrimitive)?.content
        val sent = ack?.takeIf { error == null && it["id"] != null }
            ?.let { runCatching { json.decodeFromJsonElement(Message.serializer(), it) }.getOrNull() }
        when {
            sent != null -> applyIncoming(sent.copy(clientMessageId = entry.localId), owner)
            error != null -> {
                // The server refused the message: it stays failed until retried.
                outboxDao.recordFailure(entry.localId, error, retryable = false, accountId = owner)
                setDelivery(entry.localId, owner, DeliveryState.Failed)
            }
            else -> {
                // No acknowledgement (offline or timed out): the next flush sends it again.
                outboxDao.setInFlight(entry.localId, false, owner)
                setDelivery(entry.localId, owner, DeliveryState.Pending)
            }
        }
    }

    /** Queues a failed message again and sends it. */
    suspend fun retry(localId: String) {
        val owner = session.selfId ?: return
        val entry = outboxDao.byLocalId(localId, owner) ?: return
        outboxDao.put(entry.copy(retryable = true, inFlight = false, lastError = null))
        setDelivery(localId, owner, DeliveryState.Pending)
        flushOutbox()
    }

    /** Takes a failed message out of the outbox and the chat; returns its text. */
    suspend fun recover(localId: String): String? {
        val owner = session.selfId ?: return null
        val entry = outboxDao.byLocalId(localId, owner)?.takeIf { !it.inFlight } ?: return null
        database.withTransaction {
            outboxDao.remove(localId, owner)
            messageDao.deleteByLocalId(localId, owner)
        }
        return entry.content
    }

    /** Entries marked in flight by an earlier run can be sent again. */
    suspend fun releaseInFlight() {
        val owner = session.selfId ?: return
        outboxDao.releaseAll(owner)
        outboxDao.all(owner).forEach { if (it.retryable) setDelivery(it.localId, owner, DeliveryState.Pending) }
    }

    suspend fun edit(messageId: String, content: String): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        val edited = runCatching { withAccount(owner, epoch) { messagesApi.edit(messageId, EditMessageRequest(content)) } }
            .getOrElse { if (it is CancellationException) throw it else return false }
        if (session.isCurrent(owner, epoch)) cacheDelivered(edited, owner)
        return true
    }

    /** Deletes one message for this account only. */
    suspend fun delete(messageId: String): Boolean = delete(listOf(messageId)).isNotEmpty()

    /** Deletes messages for this account only; returns the confirmed ones. */
    suspend fun delete(messageIds: List<String>): List<DeletedMessageResponse> {
        val owner = session.selfId ?: return emptyList()
        return messageIds.mapNotNull { id ->
            val ack = socket.emitWithAck(
                "message:delete",
                buildJsonObject { put("messageId", id); put("scope", "me") },
                owner,
            ) as? JsonObject
            if (ack == null || ack["error"] != null) return@mapNotNull null
            if (session.selfId == owner) messageDao.delete(id, owner)
            DeletedMessageResponse(id, "me")
        }
    }

    /** Deletes messages for every member; returns the confirmed ones. */
    suspend fun deleteForAll(messageIds: List<String>): List<DeletedMessageResponse> {
        val owner = session.selfId ?: return emptyList()
        val epoch = session.generation
        return messageIds.mapNotNull { id ->
            val deleted = runCatching { withAccount(owner, epoch) { messagesApi.delete(id) } }
                .getOrElse { if (it is CancellationException) throw it else return@mapNotNull null }
            if (session.isCurrent(owner, epoch)) messageDao.delete(deleted.messageId, owner)
            deleted
        }
    }

    suspend fun setPinned(messageId: String, pinned: Boolean): Boolean {
        val owner = session.selfId ?: return false
        val ack = socket.emitWithAck(
            "message:pin",
            buildJsonObject { put("messageId", messageId); put("pinned", pinned) },
            owner,
        ) as? JsonObject ?: return false
        if (ack["error"] != null) return false
        val message = (ack["message"] as? JsonObject ?: ack)
            .let { runCatching { json.decodeFromJsonElement(Message.serializer(), it) }.getOrNull() }
        if (message != null && session.selfId == owner) cacheDelivered(message, owner)
        return true
    }

    suspend fun addReaction(messageId: String, emoji: String): Boolean = react(true, messageId, emoji)

    suspend fun removeReaction(messageId: String, emoji: String): Boolean = react(false, messageId, emoji)

    private suspend fun react(add: Boolean, messageId: String, emoji: String): Boolean {
        val owner = session.selfId ?: return false
        val epoch = session.generation
        val reactions = runCatching { withAccount(owner, epoch) { applyReaction(add, messageId, emoji) } }
            .getOrElse { if (it is CancellationException) throw it else return false }
        if (session.isCurrent(owner, epoch)) setReactions(messageId, reactions, owner)
        return true
    }

    fun typing(chatId: String, active: Boolean) {
        if (chatId.isEmpty() || session.selfId == null) return
        socket.emit(if (active) "typing:start" else "typing:stop", buildJsonObject { put("chatId", chatId) })
    }

    /** A new message from the socket; the echo of our own send replaces its optimistic row. */
    suspend fun applyIncoming(message: Message, owner: String) {
        if (session.selfId != owner) return
        val localId = message.clientMessageId
        val pending = localId?.let { outboxDao.byLocalId(it, owner) }
        database.withTransaction {
            if (localId != null && pending != null && pending.chatId == message.chatId) {
                messageDao.replaceOptimistic(localId, message.delivered(owner).copy(localId = localId), owner)
                outboxDao.remove(localId, owner)
            } else {
                messageDao.upsert(message.delivered(owner))
            }
            chatDao.touch(message.chatId, message.id, message.createdAt, owner)
        }
    }

    suspend fun applyUpdated(message: Message, owner: String) {
        if (session.selfId == owner) cacheDelivered(message, owner)
    }

    suspend fun applyDeleted(messageId: String, owner: String) {
        if (session.selfId == owner) messageDao.delete(messageId, owner)
    }

    /** A reaction:updated payload: {messageId, reactions}. */
    suspend fun applyReactions(messageId: String, payload: JsonObject, owner: String) {
        if (session.selfId != owner) return
        val element = payload["reactions"] ?: return
        val reactions = runCatching {
            json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(Reaction.serializer()), element)
        }.getOrNull() ?: return
        setReactions(messageId, reactions, owner)
    }

    /** Stores a message the server confirmed, keeping the local id of a row already cached. */
    internal suspend fun cacheDelivered(message: Message, owner: String) {
        val cached = messageDao.byId(message.id, owner)
        messageDao.upsert(message.copy(localId = message.localId ?: cached?.localId).delivered(owner))
    }

    /** Unparsable times sort after every real one. */
    internal fun epochMillisOrMax(createdAt: String): Long =
        runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrDefault(Long.MAX_VALUE)

    private suspend fun setReactions(messageId: String, reactions: List<Reaction>, owner: String) {
        val cached = messageDao.byId(messageId, owner) ?: return
        messageDao.upsert(cached.toModel().copy(reactions = reactions).toEntity(owner))
    }

    private suspend fun setDelivery(localId: String, owner: String, state: DeliveryState) {
        val row = messageDao.byId(LOCAL_PREFIX + localId, owner) ?: return
        if (row.delivery != state.name) messageDao.upsert(row.copy(delivery = state.name))
    }

    private fun Message.delivered(owner: String) = copy(delivery = DeliveryState.Sent).toEntity(owner)

    private companion object {
        const val PAGE_SIZE = 50
        const val LOCAL_PREFIX = "local_"
    }
}
