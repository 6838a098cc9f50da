package ru.welvetec.android.ui.chats

import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.visibleFolders
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.FolderDocument

const val DRAFTS_FOLDER = "android:drafts"

/**
 * Folders derived from an empty folder document with no entries.
 */
private val offlineFolders = visibleFolders(FolderDocument(0, emptyList()))

private val draftsFolder = ChatFolder(DRAFTS_FOLDER, "", emptyList(), emptyList(), emptyList(), true)

private fun ChatListItem.matches(query: String, selfId: String): Boolean {
    // A blank query matches every chat. Otherwise matching is a case-insensitive substring check
    // on the trimmed query.
    if (query.isBlank()) return true
    val normalized = query.trim().lowercase()
    if (summary.titleFor(selfId).lowercase().contains(normalized)) return true
    // A member with a null display name can still match by username.
    return summary.members.any { user: User ->
        user.username.lowercase().contains(normalized) || (user.displayName?.lowercase()?.contains(normalized) == true)
    }
}
