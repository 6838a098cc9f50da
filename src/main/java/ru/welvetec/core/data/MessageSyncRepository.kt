/*
 * Pulls per-chat message events from the server and replays them into the local Room database,
 * scoped to the signed-in account. syncAll takes the account's chats once and calls sync for each.
 * sync loops over pages from the chat's stored cursor, writing each page's events together with
 * the new cursor. Both capture the session owner and generation at the start and stop once the
 * session no longer matches them.
 */
package ru.welvetec.core.data

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import ru.welvetec.core.database.WelveTecDatabase
import ru.welvetec.core.database.toEntity
import ru.welvetec.core.database.toModel
import ru.welvetec.core.model.Message
import ru.welvetec.core.model.Reaction
import ru.welvetec.core.network.api.MessagesApi
import ru.welvetec.core.network.auth.withAccount

@Singleton
class MessageSyncRepository @Inject constructor(
    private val api: MessagesApi,
    private val database: WelveTecDatabase,
    private val session: SessionRepository,
    private val json: Json,
) {
    /**
     * Serializes sync calls, so two syncs never interleave reading a cursor with writing events
     * and a new cursor.
     */
    private val mutex = Mutex()

    /**
     * Syncs every chat of the current account, stopping as soon as the session changes.
     */
    suspend fun syncAll() {
        val owner = session.selfId ?: return
        val epoch = session.generation
        // first() takes one snapshot of the chat list instead of observing it, so chats added
        // during the loop wait for a later call.
        val entities = database.chatDao().observeAll(owner).first()
        for (entity in entities) {
            if (!session.isCurrent(owner, epoch)) return
            sync(entity.id)
        }
    }

    /**
     * Pulls the chat's message events page by page, starting at its stored sync cursor, and
     * applies each page in one transaction.
     *
     * Returns `false` when there is no account or stored cursor, the session changes before a
     * page is applied, the cursor stops advancing, or a request fails.
     */
    suspend fun sync(chatId: String): Boolean = mutex.withLock {
        val owner = session.selfId ?: return@withLock false
        val epoch = session.generation
        val chats = database.chatDao()
        val messages = database.messageDao()
        val outbox = database.outboxDao()
        // A chat with no row for this owner, or no stored cursor, is skipped rather than synced
        // from the beginning.
        var since = chats.byId(chatId, owner)?.syncSequence ?: return@withLock false

        try {
            do {
                val response = withAccount(owner, epoch) { api.sync(chatId, since) }
                // Checked after the network call and before writing, so a page fetched for an old
                // session never lands under the new account.
                if (!session.isCurrent(owner, epoch)) return@withLock false

                // The events and the cursor commit together. If require, error or the JsonObject
                // cast throws, the page rolls back and the cursor stays put, so the next sync
                // fetches the same page again. The outer catch turns that into false.
                database.withTransaction {
                    response.events.forEach { event ->
                        when (event.type) {
                            "message:new", "message:updated", "message:pinned" -> {
                                val message: Message = json.decodeFromJsonElement(event.payload)
                                require(message.chatId == chatId)
                                message.clientMessageId?.let { localId ->
                                    // Replace the optimistic local copy only when this account
                                    // queued a matching entry for this chat.
                                    val pending = outbox.byLocalId(localId, owner)
                                    // If the queued entry belongs to another chat, or the sender
                                    // is not this account, the local copy stays and the server
                                    // message is stored beside it.
                                    if (pending?.chatId == chatId && message.senderId == owner) {
                                        messages.deleteByLocalId(localId, owner)
                                        outbox.remove(localId, owner)
                                    }
                                }
                                messages.upsert(message.toEntity(owner))
                                chats.touch(chatId, message.id, message.createdAt, owner)
                            }
                            "message:deleted" -> {
                                val messageId = event.messageId ?: return@forEach
                                messages.delete(messageId, owner)
                            }
                            "reaction:updated" -> {
                                val payload = event.payload as JsonObject
                                val messageId = event.messageId
                                    ?: error("Reaction event has no message id")
                                // A reaction update for a message not stored locally is dropped.
                                // Event types not listed here fall through the when and change
                                // nothing.
                                val current = messages.byId(messageId, owner) ?: return@forEach
                                val message = current.toModel().copy(
                                    reactions = json.decodeFromJsonElement<List<Reaction>>(
                                        payload.getValue("reactions"),
                                    ),
                                )
                                messages.upsert(message.toEntity(owner))
                            }
                        }
                    }
                    chats.setSyncSequence(chatId, response.cursor, owner)
                }
                // A server that reports more pages without moving the cursor would loop forever.
                if (response.hasMore && response.cursor == since) return@withLock false
                since = response.cursor
            } while (response.hasMore && session.isCurrent(owner, epoch))
            true
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            false
        }
    }
}
