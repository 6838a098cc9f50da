package ru.welvetec.core.data

import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import ru.welvetec.core.database.ChatDao
import ru.welvetec.core.model.ChatFlags
import ru.welvetec.core.network.api.ArchiveRequest
import ru.welvetec.core.network.api.ChatsApi
import ru.welvetec.core.network.api.NotificationsRequest
import ru.welvetec.core.network.api.UsersApi
import ru.welvetec.core.network.auth.withAccount

/**
 * Per-chat flags: custom pinned order (stored in the user-settings blob under "mw-pinned-chats"),
 * archive and notification settings (server calls, mirrored to the local cache).
 */
@Singleton
class ChatFlagsRepository @Inject constructor(
    private val usersApi: UsersApi,
    private val chatsApi: ChatsApi,
    private val chatDao: ChatDao,
    private val session: SessionRepository,
) {
    private val _flags = MutableStateFlow(ChatFlags())
    val flags: StateFlow<ChatFlags> = _flags.asStateFlow()
    private val mutex = Mutex()

    /** A different account on this profile: drop the previous account's cached chat flags. */
    init { session.onAccountChanged { _flags.value = ChatFlags() } }

    /** Reads pinned order from user settings; failures are ignored. */
    suspend fun refresh() {
        mutex.withLock {
            val ownerId = session.selfId ?: return
            val generation = session.generation
            val settings = try {
                withAccount(ownerId, generation) { usersApi.settings() }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return
            }
            // The account or session may have changed during the request, so the old account's pins
            // must not be published.
            if (!session.isCurrent(ownerId, generation)) return
            val raw = settings["mw-pinned-chats"] as? JsonArray ?: JsonArray(emptyList())
            // Entries that are not primitives are dropped, so ["a", {}, "b"] yields ["a", "b"]. A
            // missing or non-array value clears the pins.
            val pinned = raw.mapNotNull { runCatching { it.jsonPrimitive.content }.getOrNull() }
            _flags.value = ChatFlags(pinned = pinned)
        }
    }

    /** Adds or removes a chat from the synced pinned order. Failed writes leave memory unchanged. */
    suspend fun setPinned(chatId: String, pinned: Boolean) {
        // The lock serializes this read-modify-write so that concurrent pin changes cannot
        // overwrite each other's list.
        mutex.withLock {
            val ownerId = session.selfId ?: return
            val generation = session.generation
            val current = _flags.value.pinned
            // distinct keeps re-pinning idempotent: ["a","b"] pinning "a" stays ["a","b"], with
            // the original position kept.
            val next = if (pinned) (current + chatId).distinct() else current - chatId
            withAccount(ownerId, generation) {
                // The whole list is sent, so the server value is replaced rather than merged.
                usersApi.patchSettings(mapOf("mw-pinned-chats" to JsonArray(next.map { JsonPrimitive(it) })))
            }
            if (session.isCurrent(ownerId, generation)) {
                _flags.value = _flags.value.copy(pinned = next)
            }
        }
    }

    /** Archives/unarchives a chat on the server and in the local cache. */
    suspend fun setArchived(chatId: String, archived: Boolean) {
        mutex.withLock {
            val ownerId = session.selfId ?: return
            val generation = session.generation
            withAccount(ownerId, generation) { chatsApi.archive(chatId, ArchiveRequest(archived)) }
            if (!session.isCurrent(ownerId, generation)) return
            val existing = chatDao.byId(chatId, ownerId)
            // A chat that is not cached locally is not inserted; only the server state changes.
            if (existing != null) chatDao.upsert(listOf(existing.copy(archived = archived)))
        }
    }

    /**
     * Saves server-owned notification controls first, then mirrors them locally. A response for a
     * different chat is an error instead of silently changing the displayed chat.
     */
    suspend fun updateNotifications(chatId: String, request: NotificationsRequest) {
        val ownerId = session.selfId ?: return
        val generation = session.generation
        // The owner is captured before waiting on the lock and checked again after it, so a call
        // queued across an account switch sends nothing.
        mutex.withLock {
            if (!session.isCurrent(ownerId, generation)) return
            val settings = withAccount(ownerId, generation) {
                chatsApi.notifications(chatId, request)
            }
            if (session.isCurrent(ownerId, generation)) {
                if (settings.chatId != chatId) {
                    throw IOException("Notification settings returned for a different chat")
                }
                chatDao.updateNotifications(
                    chatId,
                    ownerId,
                    settings.muted,
                    settings.muteUntil,
                    settings.mentionsOnly,
                    settings.showPreview,
                )
            }
        }
    }

    /** Removes the chat from the synced pinned order. */
    suspend fun forget(chatId: String) = setPinned(chatId, false)
}
