package ru.welvetec.core.data

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.FolderDocument

/**
 * With no settings entry, count shows, icon and color are null, and the folder is not hidden;
 * "all" can never be hidden.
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

fun FolderDocument.visibleFolders(): List<ChatFolder> {
  val userFolders = listOf(systemFolder("unread", "Непрочитанные")) + folders + systemFolder("archive", "Архив")
  // Saved order comes first, then folders it lacks, duplicates dropped and unknown ids skipped;
  // "all" always leads. Example: order [archive], folders [A] gives all, archive, unread, A.
  return listOf(systemFolder("all", "Все")) + (order + userFolders.map(ChatFolder::id)).distinct()
    .mapNotNull { id -> userFolders.find { it.id == id } }
    .filter { it.hidden != true }
}

fun ChatFolder.matches(item: ChatListItem): Boolean {
  val chat = item.summary
  return when (id) {
    "unread" -> !item.archived && item.unreadCount > 0
    "archive" -> item.archived
    "all" -> !item.archived
    else -> {
      // Exclude beats include; with no rules, only included chats match.
      if (chat.id in exclude) false
      else if (chat.id in include) true
      else if (rules.isEmpty()) false
      else {
        // "unread" is a filter, not a kind, so rules of just "unread" match every kind.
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
