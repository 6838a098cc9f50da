/*
 * Renders the chat folders as a horizontally scrolling row of selectable tabs inside a
 * BoxWithConstraints. The folder list comes from the shared ChatListUiState and the available
 * width from the box scope. Each tab is drawn by FolderTabItem, which receives the selection,
 * counts and editor state. A launched effect scrolls the row toward the selected folder.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.network.api.ChatFolder

class FolderTabsRowContent(
 private val folderId: String,
 private val density: Density,
 private val motion: Boolean,
 private val draftCount: Int,
 private val counts: Map<String, Int>,
 private val colors: WelveTecColors,
 private val state: State<ChatListUiState>,
 private val viewModel: ChatListViewModel,
 private val editingFolder: MutableState<ChatFolder?>,
 private val folderEditor: MutableState<Boolean>,
) {
 @Composable
 operator fun invoke(scope: BoxWithConstraintsScope) {
 // Taken from the constraints so each tab can size itself, and so a width change restarts the
 // scroll effect below.
 val availableWidth = scope.maxWidth
 val tabs = androidx.compose.foundation.lazy.rememberLazyListState()
 val folders = state.value.discovery.folders
 // Yields -1 when no folder in the current list has folderId, and that value is passed on
 // unchanged.
 val selectedIndex = folders.indexOfFirst { it.id == folderId }
 // Keep the selected tab in view when the selection, width or font scale changes
 LaunchedEffect(folderId, selectedIndex, availableWidth, density.fontScale) {
 ScrollToSelectedFolder(selectedIndex, tabs, motion, folderId)
 }
 LazyRow(
 Modifier.fillMaxWidth().selectableGroup(),
 tabs,
 horizontalArrangement = Arrangement.spacedBy(2.dp),
 verticalAlignment = Alignment.CenterVertically
 ) {
 // Keying by folder id keeps each tab's item state attached to its folder when the list is
 // reordered; LazyRow requires these ids to be unique.
 items(folders, key = { it.id }) { FolderTabItem(it, draftCount, counts, folderId, availableWidth, colors, viewModel, state, editingFolder, folderEditor) }
 }
 }
}
