/*
 * Loads and saves the account's chat folder document and opens direct chats. Each server call
 * captures the session's account and generation, runs under withAccount, and discards or rejects
 * its result if the session changed meanwhile. Folder state lives in one StateFlow stamped with
 * its owner account; saveFolder only works after refreshFolders has filled it for the same
 * account. The top-level extensions build the visible folder list from that document and decide
 * which chats a folder shows.
 */
package ru.welvetec.core.data

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.FolderDocument
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.welvetec.core.network.api.ChatsApi
import ru.welvetec.core.network.api.CreateChatRequest
import ru.welvetec.core.network.api.DiscoveryApi
import ru.welvetec.core.network.api.MessageSearchHit
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.network.auth.withAccount

/**
 * Builds a built-in folder from its optional settings entry: showCount defaults to true, icon and
 * color are kept only when they are JSON primitives, and "all" can never be hidden.
 */
private fun FolderDocument.systemFolder(id: String, name: String) = systemFolders[id].let { settings ->
  ChatFolder(
    id = id,
    name = name,
    rules = emptyList(),
    include = emptyList(),
    exclude = emptyList(),
    showCount = settings?.get("showCount")?.jsonPrimitive?.booleanOrNull ?: true,
    icon = (settings?.get("icon") as? JsonPrimitive)?.contentOrNull,
    color = (settings?.get("color") as? JsonPrimitive)?.contentOrNull,
    hidden = id != "all" && (settings?.get("hidden")?.jsonPrimitive?.booleanOrNull ?: false),
  )
}

/**
 * Puts "all" first, then ids from order followed by the default sequence (unread, user folders,
 * archive); distinct keeps each first occurrence. Example: order ["archive","f1"] with folders f1,
 * f2 gives all, archive, f1, unread, f2. Ordered ids matching no folder are dropped, and hidden
 * folders are removed.
 */
fun FolderDocument.visibleFolders(): List<ChatFolder> {
  val userFolders = listOf(systemFolder("unread", "Непрочитанные")) + folders + systemFolder("archive", "Архив")
  return listOf(systemFolder("all", "Все")) + (order + userFolders.map(ChatFolder::id)).distinct()
    .mapNotNull { id -> userFolders.find { it.id == id } }
    .filter { it.hidden != true }
}

/**
 * Built-in folders are decided by archive state and unread count; custom folders never look at
 * archive state.
 */
fun ChatFolder.matches(item: ChatListItem): Boolean {
  val chat = item.summary
  return when (id) {
    "unread" -> !item.archived && item.unreadCount > 0
    "archive" -> item.archived
    "all" -> !item.archived
    else -> {
      // Exclude wins over include, and a folder with no rules shows only its include list.
      if (chat.id in exclude) false
      else if (chat.id in include) true
      else if (rules.isEmpty()) false
      else {
        // "unread" is a filter, not a kind: rules ["groups","unread"] match a group with 3 unread
        // but not one with 0, and rules ["unread"] alone accept any kind.
        val kinds = rules.filterNot { it == "unread" }
        val kindMatched = kinds.isEmpty() || kinds.any {
          when (it) {
            "direct" -> !chat.isGroup
            "groups" -> chat.isGroup
            "channels" -> chat.type == "channels"
            else -> false
          }
        }
        kindMatched && (!rules.contains("unread") || item.unreadCount > 0)
      }
    }
  }
}

@Singleton
class DiscoveryRepository @Inject constructor(
    private val api: DiscoveryApi,
    private val chatsApi: ChatsApi,
    private val chats: ChatRepository,
    private val session: SessionRepository,
    private val connectivity: ConnectivityMonitor
) {
    private val _folders = MutableStateFlow<FolderDocument?>(null)
    val folders: StateFlow<FolderDocument?> = _folders.asStateFlow()
    /**
     * Account whose folder document is held in _folders, so another account's folders are never
     * saved over.
     */
    private var owner: String? = null

    suspend fun messages(query: String): List<MessageSearchHit> = api.messages(query)

    /**
     * Offline state and an 8-second timeout both become IOException; only IOException falls back
     * to the cached direct chat, and only while allowCached is set and the session is unchanged. A
     * server reply must name exactly the caller and userId as its two members.
     */
    suspend fun direct(
        userId: String,
        allowCached: Boolean = true
    ): ChatSummary {
        val account = checkNotNull(session.selfId) { "Войдите в аккаунт" }
        val generation = session.generation
        require(userId.isNotBlank() && userId != account)
        val response = try {
            if (!connectivity.online.value) throw IOException("No network")
            withTimeoutOrNull(8_000) {
                withAccount(account, generation) {
                    chatsApi.create(CreateChatRequest(listOf(userId), false))
                }
            } ?: throw IOException("Direct chat request timed out")
        } catch (error: IOException) {
            if (!allowCached || !session.isCurrent(account, generation)) throw error
            return chats.cachedDirectChat(userId, account, generation)
                ?: throw error
        }
        if (!session.isCurrent(account, generation)) {
            throw IllegalStateException("Аккаунт изменился")
        }
        check(
            response.id.isNotBlank() &&
                !response.isGroup &&
                response.members.size == 2 &&
                response.members.map { it.id }.toSet() == setOf(account, userId)
        ) { "Unexpected direct chat" }
        chats.cacheChat(response, account, generation)
        // Checked again because caching suspends and the account may switch during it.
        if (!session.isCurrent(account, generation)) {
            throw IllegalStateException("Аккаунт изменился")
        }
        return response
    }

    suspend fun refreshFolders() {
        val account = session.selfId ?: return
        val generation = session.generation
        // Clears the previous account's folders at once, before the request, so they are not shown
        // while the new ones load.
        if (owner != account) {
            owner = account
            _folders.value = null
        }
        val response = withAccount(account, generation) { api.folders() }
        if (!session.isCurrent(account, generation)) return
        _folders.value = response.copy(accountId = account)
    }

    /**
     * Rejects saving until folders were refreshed for this account. Names must have 1 to 32
     * characters after trimming, rules must come from the four known kinds, and a new folder is
     * refused once 30 exist.
     */
    suspend fun saveFolder(folder: ChatFolder) {
        val account = checkNotNull(session.selfId) { "Войдите в аккаунт" }
        val generation = session.generation
        if (owner != account) error("Обновите папки")
        val document = checkNotNull(_folders.value) { "Обновите папки" }
        require(folder.name.trim().length in 1..32)
        require(
            folder.rules.all {
                it in
                    setOf("direct", "groups", "channels", "unread")
            }
        )
        val current = document.folders.any { it.id == folder.id }
        if (!current) {
            require(document.folders.size < 30) { "Допустимо до 30 папок" }
        }
        val next = if (current) {
            // An existing folder takes only name, rules, include, exclude and color from the
            // argument, keeping its other stored fields; its exclude list drops ids also in
            // include. A new folder is appended as passed.
            document.folders.map {
                if (it.id == folder.id) {
                    it.copy(
                        name = folder.name,
                        rules = folder.rules,
                        include = folder.include,
                        exclude = folder.exclude.filterNot {
                            id -> id in folder.include
                        },
                        color = folder.color
                    )
                } else {
                    it
                }
            }
        } else {
            document.folders + folder
        }
        if (!session.isCurrent(account, generation)) {
            throw IllegalStateException("Аккаунт изменился")
        }
        val saved = withAccount(account, generation) {
            api.saveFolders(document.copy(folders = next, accountId = account))
        }
        // The server's returned document, not the local one, becomes the state, and only if the
        // session is still the same.
        if (session.isCurrent(account, generation)) {
            _folders.value = saved.copy(accountId = account)
        }
    }
}
