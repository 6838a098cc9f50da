/*
 * Builds the chat list UI state for one account. With no signed-in id it emits
 * ChatListStateFlow(query). Otherwise an inner combine of chats, folders, discovery state, query
 * and draft previews works out the folder list, the selected folder and the filtered items on
 * Dispatchers.Default. An outer combine then adds sync status, socket and online connectivity, and
 * typing indicators, and any upstream emission produces a new state.
 */
package ru.welvetec.android.ui.chats

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import ru.welvetec.core.data.matches as discoveryMatches
import ru.welvetec.core.data.visibleFolders

/** The chat list state of one account; see [flatMapLatestState]. */
internal fun ChatListViewModel.chatListState(selfId: String?): Flow<ChatListUiState> =
    flow { flatMapLatestState(this, selfId) }

private suspend fun ChatListViewModel.flatMapLatestState(
    collector: FlowCollector<ChatListUiState>,
    selfId: String?,
) {
    collector.emitAll(
        if (selfId == null) ChatListStateFlow(query)
        else combine(
            combine(
                chats.observeChats(selfId, null),
                discovery.folders,
                discoveryState,
                query,
                drafts.observePreviews(selfId),
            ) { all, server, discovery, q, previews ->
                val serverFolders = server
                    ?.takeIf { it.accountId == selfId }
                    ?.visibleFolders()
                    ?: offlineFolders
                // Drafts goes just before "archive", or last when there is no archive folder: for
                // [inbox, archive] the index is 1, giving [inbox, drafts, archive].
                val archiveIndex = serverFolders.indexOfFirst { it.id == "archive" }
                    .takeIf { it >= 0 } ?: serverFolders.size
                val folders = serverFolders.toMutableList().apply {
                    add(archiveIndex, draftsFolder)
                }
                // The first folder is the fallback for an unknown selection, and first() cannot
                // throw because drafts is always added.
                val folder = folders.firstOrNull { it.id == discovery.selectedFolder }
                    ?: folders.first()
                // A non-blank query searches all chats whatever the folder, and the drafts folder
                // shows unarchived chats that have a draft preview.
                val filtered = when {
                    q.isNotBlank() -> all.filter { it.matches(q, selfId) }
                    folder.id == "android:drafts" ->
                        all.filter { !it.archived && previews.containsKey(it.summary.id) }
                    else -> all.filter(folder::discoveryMatches)
                }
                // The resolved folder id is written back, so a fallback selection reaches the UI.
                ChatListUiState(
                    items = filtered,
                    query = q,
                    showArchived = folder.id == "archive",
                    selfId = selfId,
                    discovery = discovery.copy(
                        selectedFolder = folder.id,
                        allChats = all,
                        folders = folders,
                    ),
                    draftPreviews = previews,
                )
            }.flowOn(Dispatchers.Default),
            chats.status,
            combine(realtime.connection, connectivity.online) { socket, online ->
                socket to online
            },
            realtime.typing,
        ) { uiState, status, connectivity, typing ->
            uiState.copy(
                status = status,
                connection = connectivity.first,
                internetAvailable = connectivity.second,
                typingByChat = typing.byChat,
            )
        }
    )
}
