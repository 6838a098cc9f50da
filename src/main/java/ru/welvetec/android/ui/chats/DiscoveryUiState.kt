/*
 * A single immutable value for the search scope and results, loading and error texts, folder busy
 * and error flags, the selected folder id and the folder lists; the view model replaces it through
 * copy.
 */
package ru.welvetec.android.ui.chats

import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.MessageSearchHit

data class DiscoveryUiState(
    val scope: SearchScope = SearchScope.Chats,
    val users: List<User> = emptyList(),
    val messages: List<MessageSearchHit> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val folderError: String? = null,
    val folderBusy: Boolean = false,
    val selectedFolder: String = "all",
    val allChats: List<ChatListItem> = emptyList(),
    val folders: List<ChatFolder> = emptyList(),
)
