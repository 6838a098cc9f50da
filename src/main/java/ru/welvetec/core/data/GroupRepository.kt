/*
 * Wraps group, channel and invite calls to ChatsApi and InvitesApi so failures come back as null
 * or false while coroutine cancellation is still rethrown. Successful create and join resync the
 * chat list, and update, addMember and kick refresh that one chat; setRole and the channel calls
 * refresh nothing afterward. Chat and message streams are passed straight through from
 * ChatRepository and MessageRepository, and leave and delete are delegated there unwrapped.
 */
package ru.welvetec.core.data

import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.Message
import ru.welvetec.core.network.api.AddMemberRequest
import ru.welvetec.core.network.api.ChatsApi
import ru.welvetec.core.network.api.CreateChannelRequest
import ru.welvetec.core.network.api.CreateChatRequest
import ru.welvetec.core.network.api.InvitePreview
import ru.welvetec.core.network.api.InvitesApi
import ru.welvetec.core.network.api.MemberRoleRequest
import ru.welvetec.core.network.api.UpdateChatRequest

/**
 * Turns failures into a failed Result but rethrows CancellationException so coroutine cancellation
 * is not swallowed.
 */
private inline fun <T> groupResult(block: () -> T): Result<T> = runCatching(block).onFailure {
  if (it is CancellationException) throw it
}

/**
 * Workspace data for a group or channel.
 *
 * Details are read live from the server. Failed calls yield null or false,
 * while cancellation is always rethrown.
 */
@Singleton
class GroupRepository @Inject constructor(
    private val chatsApi: ChatsApi,
    private val invitesApi: InvitesApi,
    private val chats: ChatRepository,
    private val messages: MessageRepository,
    private val session: SessionRepository,
) {
    fun observe(chatId: String): Flow<ChatSummary?> = chats.observeChat(chatId)

    /** Fetches the chat and its members from the server. Never falls back to cache. */
    suspend fun refresh(chatId: String): GroupDetails? = runCatching {
        // Returns null when logged out; owner and epoch identify the session so a chat fetched
        // after an account switch is dropped before caching.
        val owner = session.selfId ?: return@runCatching null
        val epoch = session.generation
        val chat = chatsApi.byId(chatId).also {
            if (!session.isCurrent(owner, epoch)) return@runCatching null
            chats.cacheChat(it, owner, epoch)
        }
        // Members are fetched after the chat is cached, so if this call fails the result is null
        // while the cached chat stays updated.
        GroupDetails(chat, chatsApi.members(chatId))
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        null
    }

    fun observeMessages(chatId: String): Flow<List<Message>> = messages.observeMessages(chatId)

    fun recentPeople(selfId: String): Flow<List<ChatListItem>> = chats.observeChats(selfId, true)

    /**
     * A blank description is sent as null; on success the whole chat list is resynced, on failure
     * null is returned.
     */
    suspend fun create(name: String, description: String?, type: String, memberIds: List<String>): ChatSummary? =
        runCatching {
            chatsApi.create(CreateChatRequest(memberIds, true, name, type, description?.takeIf { it.isNotBlank() }))
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()?.also { chats.sync() }

    /**
     * True only when the server accepted the update, after which the chat is reloaded locally.
     */
    suspend fun update(chatId: String, name: String? = null, description: String? = null, avatarUrl: String? = null) =
        runCatching {
            chatsApi.update(chatId, UpdateChatRequest(name, description, avatarUrl))
        }.onFailure { if (it is CancellationException) throw it }
            .onSuccess { chats.refreshChat(chatId) }.isSuccess

    suspend fun addMember(chatId: String, userId: String) =
        runCatching { chatsApi.addMember(chatId, AddMemberRequest(userId)) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { chats.refreshChat(chatId) }.isSuccess

    /**
     * No local refresh follows, so the cached chat keeps its old role data until another reload.
     */
    suspend fun setRole(chatId: String, userId: String, role: String) =
        runCatching { chatsApi.setMemberRole(chatId, userId, MemberRoleRequest(role)) }
            .onFailure { if (it is CancellationException) throw it }.isSuccess

    suspend fun kick(chatId: String, userId: String) =
        runCatching { chatsApi.kickMember(chatId, userId) }
            .onFailure { if (it is CancellationException) throw it }
            .onSuccess { chats.refreshChat(chatId) }.isSuccess

    suspend fun channels(chatId: String): List<Channel>? =
        runCatching { chatsApi.channels(chatId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()

    suspend fun createChannel(chatId: String, name: String) =
        runCatching { chatsApi.createChannel(chatId, CreateChannelRequest(name)) }
            .onFailure { if (it is CancellationException) throw it }.isSuccess

    suspend fun deleteChannel(chatId: String, channelId: String) =
        runCatching { chatsApi.deleteChannel(chatId, channelId) }
            .onFailure { if (it is CancellationException) throw it }.isSuccess

    /**
     * Failures from MessageRepository's Result become null.
     */
    suspend fun media(chatId: String) = messages.media(chatId).getOrNull()

    suspend fun inviteToken(chatId: String): String? =
        runCatching { invitesApi.create(chatId).token }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()

    /** Resolves an invite token to its preview. */
    suspend fun preview(token: String): InvitePreview? =
        runCatching { invitesApi.resolve(token) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()

    /**
     * Returns the joined chat's id and resyncs the chat list so it appears locally.
     */
    suspend fun join(token: String): String? = runCatching {
        invitesApi.join(token).chatId
    }.onFailure { if (it is CancellationException) throw it }
        .getOrNull()?.also { chats.sync() }

    /**
     * Not wrapped in runCatching, so any exception thrown by ChatRepository reaches the caller.
     */
    suspend fun leave(chatId: String) {
        chats.leave(chatId)
    }

    suspend fun delete(chatId: String) {
        chats.delete(chatId)
    }
}
