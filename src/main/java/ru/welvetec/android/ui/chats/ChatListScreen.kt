/*
 * Draws the Chats tab in Compose and passes every user action to ChatListViewModel. The screen
 * collects the view model's state and selection flows and keeps its own short-lived UI state:
 * whether search is open, which chat's menu or notification sheet is showing, a pending delete,
 * and the folder editor. The sheets and dialogs are composed after the main layout and appear only
 * while their state holders are non-null or true. Closing any of them means writing null or false
 * back to that state. The small row composables below only render; what a tap does is decided in
 * ChatListScreen and handed down as lambdas.
 */
package ru.welvetec.android.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay
import ru.welvetec.android.R
import ru.welvetec.android.ui.LocalAccountScope
import ru.welvetec.android.ui.MessagePreview
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.component.ChatNotificationsSheet
import ru.welvetec.android.ui.component.ConnectionBanner
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.android.ui.component.GlassDropdownMenu
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.android.ui.component.PrimaryButton
import ru.welvetec.android.ui.component.QuietButton
import ru.welvetec.android.ui.component.SectionHeader
import ru.welvetec.android.ui.component.SwipeableRow
import ru.welvetec.core.data.ChatListItem
import ru.welvetec.core.data.SyncStatus
import ru.welvetec.core.data.matches as folderMatches
import ru.welvetec.core.designsystem.component.GlassCard
import ru.welvetec.core.designsystem.modifier.islandTopPadding
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecBackground
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.ChatSummary
import ru.welvetec.core.model.User
import ru.welvetec.core.network.api.ChatFolder
import ru.welvetec.core.network.api.MessageSearchHit

/**
 * A 24-hour clock pattern, which listTime uses for messages sent today; the date pattern below is
 * for older ones. DateTimeFormatter is immutable, so both are shared by every row and every
 * recomposition.
 */
private val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
private val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yy")

/**
 * The Chats tab: folder tabs over the account's chat list, search over chats, messages and
 * people, swipe and long-press actions on a chat, batch actions on a selection, and the entries to
 * the saved messages, a new chat and a new group. [bar] is the root tab bar, drawn at the bottom.
 * A non-null [shortcutOpened] means the "new chat" launcher shortcut is pending: the people search
 * opens and the callback consumes it. [onChatReady] receives a chat's summary just before it is
 * opened, so the chat screen can show its header at once.
 */
@Composable
fun ChatListScreen(
    onOpenChat: (String) -> Unit,
    onOpenMessage: (chatId: String, messageId: String) -> Unit,
    onOpenSaved: () -> Unit,
    onNewGroup: () -> Unit,
    bar: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    shortcutOpened: (() -> Unit)? = null,
    onChatReady: (ChatSummary) -> Unit = {},
) {
    // Keyed by the account scope, so each account gets its own list, search and selection.
    val viewModel: ChatListViewModel = hiltViewModel(key = "chats-${LocalAccountScope.current}")
    // Kept as a State rather than delegated because FolderTabsRowContent and SearchStatusContent
    // take the State object itself; the rest of this function reads the ui snapshot below.
    val state = viewModel.state.collectAsStateWithLifecycle()
    // The selection holds the chosen chat ids, whether a batch is running, and the last batch
    // result.
    val selection by viewModel.selection.collectAsStateWithLifecycle()
    val ui = state.value
    val colors = WelveTecThemeTokens.colors
    val density = LocalDensity.current
    val motion = LocalMotionEnabled.current
    // ui.selfId is null until the account is known. The empty fallback lets the rows take a plain
    // String, while the empty-list entry further down checks ui.selfId itself.
    val selfId = ui.selfId.orEmpty()
    // Both folder-editor holders are MutableState objects rather than delegated vars, because they
    // are passed to FolderTabsRowContent as well as read and written here. A null editingFolder
    // with folderEditor true opens the editor in create mode.
    val editingFolder = remember { mutableStateOf<ChatFolder?>(null) }
    val folderEditor = remember { mutableStateOf(false) }
    // rememberSaveable keeps an open search across configuration changes; the menu and sheet
    // states below use plain remember, so they start closed again after one.
    var searching by rememberSaveable { mutableStateOf(false) }
    var newMenu by remember { mutableStateOf(false) }
    var menuChat by remember { mutableStateOf<ChatListItem?>(null) }
    var notificationsChat by remember { mutableStateOf<ChatListItem?>(null) }
    // The chat to delete after confirmation; an empty id stands for the whole selection.
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    val folderId = ui.discovery.selectedFolder
    // A batch that is still running keeps the screen in selection mode even once ids is empty.
    // While that lasts, the header shows progress and a row tap toggles selection instead of
    // opening the chat.
    val selecting = selection.ids.isNotEmpty() || selection.running

    // The "new chat" shortcut opens the people search once and is consumed right away.
    LaunchedEffect(shortcutOpened != null) {
        // The effect is keyed by whether a callback exists, not by the lambda. A new lambda
        // instance that replaces an old non-null one does not restart it. When the value turns
        // back to null, the effect restarts and returns here at once.
        val consume = shortcutOpened ?: return@LaunchedEffect
        searching = true
        // Global is the scope whose results are people, which makes the search field a people
        // search.
        viewModel.setSearchScope(SearchScope.Global)
        // Consumed only after search is open and the scope is set, so the pending shortcut is
        // cleared once it has taken effect.
        consume()
    }
    // A batch result stays for a few seconds; only this result is dismissed, not a newer one.
    selection.result?.let { result ->
        LaunchedEffect(result) {
            // If a newer result replaces this one before 4 000 ms pass, the effect's key changes
            // and this wait is cancelled; the newer result then starts its own four seconds.
            delay(4_000)
            viewModel.forgetInboxResult(result)
        }
    }

    // The summary goes to onChatReady before navigation, so the chat screen already has it when it
    // opens.
    val openItem = { item: ChatListItem ->
        onChatReady(item.summary)
        onOpenChat(item.summary.id)
    }
    // Besides hiding the field, this clears the query and resets the scope to Chats. The next
    // plain open of search therefore starts as a chat search, even if the last one was the people
    // search from the shortcut.
    val closeSearch = {
        searching = false
        viewModel.onQuery("")
        viewModel.setSearchScope(SearchScope.Chats)
    }
    // Unread chats per folder, and the drafts of chats outside the archive.
    val counts = remember(ui.discovery.folders, ui.discovery.allChats) {
        // Maps each folder id to the number of unread chats it matches; chats are counted, not
        // messages. For example, with X (2 unread, matches A), Y (0 unread, matches A) and Z (5
        // unread, matches A and B), A maps to 2 and B to 1. The map is rebuilt only when the
        // folders or allChats change.
        ui.discovery.folders.associate { folder ->
            folder.id to ui.discovery.allChats.count { it.unreadCount > 0 && folder.folderMatches(it) }
        }
    }
    val draftCount = remember(ui.discovery.allChats, ui.draftPreviews) {
        // Counts chats, not drafts: an archived chat's draft is left out, and each chat with a
        // draft counts once.
        ui.discovery.allChats.count { !it.archived && it.summary.id in ui.draftPreviews }
    }

    // The inner Box stacks the tab bar over the bottom of the column; the list's 112 dp bottom
    // padding lets its last rows scroll clear of the bar.
    WelveTecBackground(modifier = modifier) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                GlassCard(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, end = 12.dp, top = islandTopPadding()),
                    shape = WelveTecShapes.surface,
                ) {
                    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The selection header takes the place of the title row while selecting.
                        // Search and folder tabs below it are still chosen by their own
                        // conditions.
                        if (selecting) {
                            // Delete does not run at once: the empty id puts up the confirmation
                            // dialog for the whole selection. Every other action goes straight to
                            // the view model.
                            SelectionHeader(
                                count = selection.ids.size,
                                running = selection.running,
                                showArchived = ui.showArchived,
                                onClear = viewModel::clearSelection,
                                onAction = { action ->
                                    if (action == InboxAction.Delete) confirmDelete = ""
                                    else viewModel.applyInboxAction(action)
                                },
                            )
                        } else {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The back arrow appears only in the archive and not during
                                // search; it leaves the archive by selecting the "all" folder.
                                if (ui.showArchived && !searching) {
                                    GlassIconButton(
                                        icon = ImageVector.vectorResource(R.drawable.ic_mw_arrow_left),
                                        contentDescription = stringResource(R.string.chats_back),
                                        onClick = { viewModel.selectFolder("all") },
                                    )
                                    Spacer(Modifier.width(8.dp))
                                }
                                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                                    Text(
                                        stringResource(if (ui.showArchived) R.string.chats_archive_title else R.string.chats_title),
                                        color = colors.foreground,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // The subtitle appears only while the status is exactly
                                    // Syncing.
                                    if (ui.status == SyncStatus.Syncing) {
                                        Text(stringResource(R.string.chats_syncing), color = colors.mutedForeground, fontSize = 12.sp)
                                    }
                                }
                                // One button toggles search. Closing goes through closeSearch, so
                                // the query and scope are reset, not just the field hidden.
                                GlassIconButton(
                                    icon = ImageVector.vectorResource(if (searching) R.drawable.ic_mw_x else R.drawable.ic_mw_search),
                                    contentDescription = stringResource(R.string.chats_search),
                                    onClick = { if (searching) closeSearch() else searching = true },
                                )
                                Spacer(Modifier.width(8.dp))
                                // The Box anchors the dropdown to the plus button.
                                Box {
                                    GlassIconButton(
                                        icon = ImageVector.vectorResource(R.drawable.ic_mw_plus),
                                        contentDescription = stringResource(R.string.shortcut_new_chat),
                                        onClick = { newMenu = true },
                                    )
                                    GlassDropdownMenu(open = newMenu, onDismissRequest = { newMenu = false }) {
                                        // "New chat" is the people search: the same state changes
                                        // the launcher shortcut makes.
                                        MenuRow(R.drawable.ic_mw_user, stringResource(R.string.shortcut_new_chat)) {
                                            newMenu = false
                                            searching = true
                                            viewModel.setSearchScope(SearchScope.Global)
                                        }
                                        MenuRow(R.drawable.ic_mw_users, stringResource(R.string.group_new)) {
                                            newMenu = false
                                            onNewGroup()
                                        }
                                    }
                                }
                            }
                        }
                        // While searching, the field and scope tabs replace the folder tabs. In
                        // the archive, neither the tabs nor the folder button is shown.
                        if (searching) {
                            GlassField(
                                value = viewModel.searchText,
                                onValueChange = viewModel::onQuery,
                                placeholder = stringResource(
                                    if (ui.discovery.scope == SearchScope.Global) R.string.shortcut_search_people else R.string.chats_search,
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                leading = {
                                    Icon(
                                        ImageVector.vectorResource(R.drawable.ic_mw_search),
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                        tint = colors.mutedForeground,
                                    )
                                },
                            )
                            ScopeTabs(selected = ui.discovery.scope, colors = colors, onSelect = viewModel::setSearchScope)
                        } else if (!ui.showArchived) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // FolderTabsRowContent returns a function that is invoked with
                                // this BoxWithConstraints scope, so the tabs' content runs with
                                // the width constraints of the space left of the folder button.
                                BoxWithConstraints(Modifier.weight(1f)) {
                                    FolderTabsRowContent(
                                        folderId, density, motion, draftCount, counts, colors, state,
                                        viewModel, editingFolder, folderEditor,
                                    ).invoke(this)
                                }
                                // Clearing editingFolder first makes the editor open empty, in
                                // create mode, even if a folder was edited before.
                                GlassIconButton(
                                    icon = ImageVector.vectorResource(R.drawable.ic_mw_folder_plus),
                                    contentDescription = stringResource(R.string.inbox_folder_create),
                                    onClick = {
                                        editingFolder.value = null
                                        folderEditor.value = true
                                    },
                                )
                            }
                            // Retry appears only while the editor is closed; while it is open, the
                            // same folder error shows inside the editor.
                            if (ui.discovery.folderError != null && !folderEditor.value) {
                                QuietButton(stringResource(R.string.inbox_folders_retry), viewModel::refreshFolders, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
                ConnectionBanner(
                    offline = ui.offline,
                    reconnecting = ui.reconnecting,
                    serverUnavailable = ui.serverUnavailable,
                    offlineDetail = R.string.connection_queued_messages,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                )
                // Search errors are shown with the results; other errors (a failed write or direct
                // chat) are shown here.
                if (!searching) ui.discovery.error?.let {
                    Text(it, color = colors.danger, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
                }
                // BatchResult may draw nothing; for a Delete result it returns before emitting
                // text.
                selection.result?.let { result -> BatchResult(result, colors) }
                // Trimmed, so a query of spaces counts as empty and the ordinary list shows
                // instead of the search status.
                val query = viewModel.searchText.trim()
                LazyColumn(
                    state = listState,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 4.dp, bottom = 112.dp),
                ) {
                    // Only the Messages and Global scopes get a separate result list. In the Chats
                    // scope, or with a blank query, the else branch shows ui.items, so that list
                    // is what chat search displays.
                    if (searching && query.isNotEmpty() && ui.discovery.scope != SearchScope.Chats) {
                        item(key = "search-status") { SearchStatusContent(colors, state, viewModel).invoke(this) }
                        if (ui.discovery.scope == SearchScope.Global) {
                            // The "user-" and "hit-" prefixes keep these keys apart from the fixed
                            // keys and from chat rows, whose keys are bare chat ids; LazyColumn
                            // keys must be unique across all items.
                            items(ui.discovery.users, key = { "user-${it.id}" }) { user ->
                                UserRow(user, colors) { viewModel.openDirect(user.id) { chatId -> onOpenChat(chatId) } }
                            }
                        } else {
                            // The key combines chat id and message id, so each hit keeps a stable
                            // identity as results refresh.
                            items(ui.discovery.messages, key = { "hit-${it.chatId}-${it.message.id}" }) { hit ->
                                MessageHitRow(hit, ui.discovery.allChats, selfId, colors) { onOpenMessage(hit.chatId, hit.message.id) }
                            }
                        }
                    } else {
                        // The saved-messages and archive entries belong to the unfiltered "all"
                        // folder only, and are hidden during search.
                        if (!searching && folderId == "all") {
                            // Until the saved chat has a message of its own in the list, it gets an entry here.
                            if (ui.items.none { it.summary.isSelfChat(selfId) }) item(key = "saved") { SavedRow(colors, onOpenSaved) }
                            // Counted over allChats, not the current items, so the archive entry
                            // shows whenever at least one chat is archived.
                            val archived = ui.discovery.allChats.count { it.archived }
                            if (archived > 0) item(key = "archive") {
                                MenuRow(R.drawable.ic_mw_archive, stringResource(R.string.chats_open_archive)) {
                                    viewModel.selectFolder("archive")
                                }
                            }
                        }
                        if (ui.showArchived && ui.offline) item(key = "archive-offline") {
                            Text(stringResource(R.string.inbox_archive_offline), color = colors.mutedForeground, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
                        }
                        // Rows are keyed by chat id, so each row's remembered closeKey stays with
                        // its chat when the list reorders, for example after pinning.
                        items(ui.items, key = { it.summary.id }) { item ->
                            val id = item.summary.id
                            // Every swipe action bumps this counter before it acts. It is passed
                            // on as null until the first bump and as a new number after each
                            // action, so SwipeableRow gets a changed closeKey each time an action
                            // is tapped.
                            var closeKey by remember { mutableIntStateOf(0) }
                            // actionCount matches the three SwipeAction entries below, each 76 dp
                            // wide.
                            SwipeableRow(
                                actionCount = 3,
                                closeKey = closeKey.takeIf { it > 0 },
                                actions = {
                                    SwipeAction(
                                        if (item.pinned) R.drawable.ic_mw_pin_off else R.drawable.ic_mw_pin,
                                        stringResource(if (item.pinned) R.string.chats_unpin else R.string.chats_pin),
                                        colors.accent,
                                    ) { closeKey++; viewModel.setPinned(id, !item.pinned) }
                                    SwipeAction(
                                        if (item.archived) R.drawable.ic_mw_archive_restore else R.drawable.ic_mw_archive,
                                        stringResource(if (item.archived) R.string.chats_unarchive else R.string.chats_archive),
                                        colors.mutedForeground,
                                    ) { closeKey++; viewModel.setArchived(id, !item.archived) }
                                    SwipeAction(R.drawable.ic_mw_more_horizontal, stringResource(R.string.shared_chat_actions), colors.foreground) {
                                        // More opens the actions sheet by setting menuChat to this
                                        // row's item.
                                        closeKey++
                                        menuChat = item
                                    }
                                },
                            ) {
                                // Typing shows only when someone other than this account is
                                // typing. A tap toggles selection while selecting and opens the
                                // chat otherwise; a long press always toggles, which is how
                                // selection starts.
                                ChatRow(
                                    item = item,
                                    selfId = selfId,
                                    typing = ui.typingByChat[id].orEmpty().any { it != selfId },
                                    draft = ui.draftPreviews[id],
                                    selected = id in selection.ids,
                                    colors = colors,
                                    onClick = { if (selecting) viewModel.toggleSelected(id) else openItem(item) },
                                    onLongClick = { viewModel.toggleSelected(id) },
                                )
                            }
                        }
                        // Shown only once selfId is known, so an account still loading does not
                        // show an empty-list message. The search case is checked first: searching
                        // "bob" inside the unread folder with no match shows the empty-search
                        // text, not the unread one.
                        if (ui.items.isEmpty() && ui.selfId != null) item(key = "empty") {
                            Text(
                                stringResource(
                                    when {
                                        searching && query.isNotEmpty() -> R.string.chats_empty_search
                                        folderId == "unread" -> R.string.inbox_empty_unread
                                        folderId == "archive" -> R.string.inbox_empty_archive
                                        folderId == DRAFTS_FOLDER -> R.string.inbox_empty_drafts
                                        else -> R.string.chats_empty
                                    },
                                ),
                                color = colors.mutedForeground,
                                modifier = Modifier.fillMaxWidth().padding(32.dp),
                            )
                        }
                    }
                }
            }
            // The bar is aligned to the bottom of the outer Box, over the list rather than below
            // it.
            Box(Modifier.align(Alignment.BottomCenter)) { bar() }
        }
    }

    // item is the row as it was when the menu opened. Pin and archive therefore toggle from that
    // snapshot's pinned and archived values, not from a later refresh.
    menuChat?.let { item ->
        ChatActionsSheet(
            item = item,
            colors = colors,
            onDismiss = { menuChat = null },
            onMarkRead = { viewModel.markRead(item.summary.id) },
            onPin = { viewModel.setPinned(item.summary.id, !item.pinned) },
            onNotifications = { notificationsChat = item },
            onArchive = { viewModel.setArchived(item.summary.id, !item.archived) },
            onSelect = { viewModel.toggleSelected(item.summary.id) },
            onLeave = { viewModel.leave(item.summary.id) },
            onDelete = { confirmDelete = item.summary.id },
        )
    }
    // Opened from the actions sheet after that sheet has cleared menuChat. Saving sends the
    // request and closes this sheet in the same step.
    notificationsChat?.let { item ->
        ChatNotificationsSheet(
            chat = item.summary,
            title = chatTitle(item.summary, selfId),
            onSave = { request -> viewModel.updateNotifications(item.summary.id, request); notificationsChat = null },
            onDismiss = { notificationsChat = null },
        )
    }
    // chatId is either a real chat id or the empty marker set by the selection header. The dialog
    // closes before the delete is requested.
    confirmDelete?.let { chatId ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text(stringResource(R.string.chats_delete)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    // A selection is deleted as a batch; a single chat from its menu on its own.
                    if (chatId.isEmpty()) viewModel.applyInboxAction(InboxAction.Delete) else viewModel.delete(chatId)
                }) { Text(stringResource(R.string.chats_delete), color = colors.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    if (folderEditor.value) {
        // Only chats outside the archive are offered for inclusion. The editor stays open until
        // the callback given to saveFolder clears it, so a save that never calls it leaves the
        // editor showing its error.
        FolderEditor(
            folder = editingFolder.value,
            chats = ui.discovery.allChats.filterNot { it.archived },
            selfId = selfId,
            busy = ui.discovery.folderBusy,
            error = ui.discovery.folderError,
            colors = colors,
            onSave = { folder ->
                viewModel.saveFolder(folder) {
                    folderEditor.value = false
                    editingFolder.value = null
                }
            },
            onDismiss = {
                folderEditor.value = false
                editingFolder.value = null
            },
        )
    }
}

/** The saved-messages chat shows under its own name rather than the account's. */
@Composable
private fun chatTitle(summary: ChatSummary, selfId: String): String =
    if (summary.isSelfChat(selfId)) stringResource(R.string.chats_saved)
    else summary.titleFor(selfId).ifBlank { stringResource(R.string.common_untitled) }

/**
 * peer is the first member other than this account, and only for non-group chats. A chat whose
 * members are all this account gets no peer, so no presence dot.
 */
@Composable
private fun ChatRow(
    item: ChatListItem,
    selfId: String,
    typing: Boolean,
    draft: String?,
    selected: Boolean,
    colors: WelveTecColors,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val summary = item.summary
    val peer = if (summary.isGroup) null else summary.members.firstOrNull { it.id != selfId }
    val title = chatTitle(summary, selfId)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .background(if (selected) colors.muted else colors.background)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // The chat's own avatar wins; the peer's is the fallback. Presence shows only when
            // there is a peer.
            Avatar(
                seed = summary.id,
                name = title,
                avatarUrl = summary.avatarUrl ?: peer?.avatarUrl,
                size = 52.dp,
                isOnline = peer?.isOnline == true,
                showPresence = peer != null,
                profileColor = peer?.profileColor,
            )
            // The check badge sits on the avatar's bottom-end corner, with a background circle so
            // it stays visible over the picture.
            if (selected) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_circle_check),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.BottomEnd).size(20.dp).background(colors.background, CircleShape),
                    tint = colors.brand,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long title shrink and end in an ellipsis without
                // taking space it doesn't need. The weighted Spacer after the badges takes the
                // rest and keeps the time at the right edge.
                Text(
                    title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = colors.foreground,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (summary.isGroup) {
                    Text(
                        stringResource(R.string.chats_group_badge),
                        modifier = Modifier.padding(start = 6.dp).background(colors.muted, CircleShape).padding(horizontal = 6.dp),
                        color = colors.mutedForeground,
                        fontSize = 10.sp,
                    )
                }
                if (item.muted) {
                    Icon(ImageVector.vectorResource(R.drawable.ic_mw_bell_off), contentDescription = stringResource(R.string.chats_mute), modifier = Modifier.padding(start = 4.dp).size(14.dp), tint = colors.mutedForeground)
                }
                Spacer(Modifier.weight(1f))
                // The time is omitted when there is no last message or its timestamp does not
                // parse.
                summary.lastMessage?.createdAt?.let { listTime(it) }?.let {
                    Text(it, color = colors.mutedForeground, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.size(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The first true case wins: typing beats a draft, a draft beats the last
                    // message, and "online" shows only for a direct chat with no messages yet.
                    // When none applies, the line stays empty.
                    when {
                        typing -> Text(stringResource(R.string.chats_typing), color = colors.accent, fontSize = 14.sp, maxLines = 1)
                        draft != null -> {
                            Text(stringResource(R.string.inbox_draft_label), color = colors.danger, fontSize = 14.sp, maxLines = 1)
                            Spacer(Modifier.width(4.dp))
                            Text(draft, color = colors.mutedForeground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        summary.lastMessage != null -> MessageLine(summary, selfId, colors)
                        peer?.isOnline == true -> Text(stringResource(R.string.chats_online), color = colors.online, fontSize = 14.sp)
                    }
                }
                if (item.pinned) {
                    Icon(ImageVector.vectorResource(R.drawable.ic_mw_pin), contentDescription = stringResource(R.string.chats_pin), modifier = Modifier.padding(start = 4.dp).size(14.dp), tint = colors.mutedForeground)
                }
                if (item.unreadCount > 0) {
                    // The spoken description uses the real count even when the badge text is
                    // capped at 999+.
                    val description = pluralStringResource(R.plurals.inbox_unread_messages, item.unreadCount, item.unreadCount)
                    Box(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .heightIn(min = 20.dp)
                            .clip(CircleShape)
                            .background(if (item.muted) colors.mutedForeground else colors.brand)
                            .padding(horizontal = 7.dp)
                            .semantics { contentDescription = description },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The badge caps at four characters: 1500 unread shows as "999+", while
                        // 999 shows as "999".
                        Text(
                            if (item.unreadCount > 999) "999+" else item.unreadCount.toString(),
                            color = colors.brandForeground,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

/** The last message: "You: " for own messages, the media still before its caption or kind. */
@Composable
private fun MessageLine(summary: ChatSummary, selfId: String, colors: WelveTecColors) {
    // Callers compose this only when lastMessage is set; the early return keeps it harmless
    // otherwise.
    val message = summary.lastMessage ?: return
    val label = MessagePreview.label(message)
    val text = when (label) {
        is MessagePreview.Label.Res -> stringResource(label.id)
        is MessagePreview.Label.Text -> label.value
    }
    // In the saved chat, every message is this account's, so the "You" prefix is skipped there.
    if (message.senderId == selfId && !summary.isSelfChat(selfId)) {
        Text(stringResource(R.string.preview_you) + ": ", color = colors.foreground, fontSize = 14.sp, maxLines = 1)
    }
    // A media message gets its thumbnail before the caption or the kind label.
    label.media?.let {
        InboxMediaThumbnail(it)
        Spacer(Modifier.width(4.dp))
    }
    Text(text, color = colors.mutedForeground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Today's messages show the time, older ones the date; an unparsable time shows nothing. */
private fun listTime(createdAt: String): String? {
    // Instant.parse accepts only an ISO-8601 instant; any other text yields null, and the caller
    // shows no time.
    val instant = runCatching { Instant.parse(createdAt) }.getOrNull() ?: return null
    val local = instant.atZone(ZoneId.systemDefault())
    // Both sides use the device's time zone. A message from 23:30 the day before shows its date
    // even minutes later; one from earlier today shows its time, such as 09:05.
    return if (local.toLocalDate() == LocalDate.now()) TIME_FORMAT.format(local) else DATE_FORMAT.format(local)
}

@Composable
private fun SwipeAction(icon: Int, label: String, tint: Color, onClick: () -> Unit) {
    // Each action is 76 dp wide, so three make a 228 dp strip behind the row.
    Box(
        modifier = Modifier.width(76.dp).fillMaxHeight().clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(ImageVector.vectorResource(icon), contentDescription = label, tint = tint, modifier = Modifier.size(22.dp))
    }
}

/**
 * A null tint uses the theme's muted icon and foreground text colours; a given tint, such as the
 * danger colour for leave and delete, colours both icon and label.
 */
@Composable
private fun MenuRow(icon: Int, label: String, tint: Color? = null, onClick: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(WelveTecShapes.inset)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(ImageVector.vectorResource(icon), contentDescription = null, tint = tint ?: colors.mutedForeground, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(14.dp))
        Text(label, color = tint ?: colors.foreground, fontSize = 15.sp)
    }
}

@Composable
private fun SavedRow(colors: WelveTecColors, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The saved entry uses a bookmark tile in place of an avatar, 52 dp like the chat rows, so
        // it lines up with them.
        Box(
            Modifier.size(52.dp).clip(WelveTecShapes.surface).background(colors.brand),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ImageVector.vectorResource(R.drawable.ic_mw_bookmark), contentDescription = null, tint = colors.brandForeground, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.chats_saved), color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.chats_saved_hint), color = colors.mutedForeground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun UserRow(user: User, colors: WelveTecColors, onOpen: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onOpen)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Search results always show presence, unlike chat rows, which show it only for direct
        // chats.
        Avatar(
            seed = user.id,
            name = user.bestName,
            avatarUrl = user.avatarUrl,
            size = 44.dp,
            isOnline = user.isOnline,
            showPresence = true,
            profileColor = user.profileColor,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(user.bestName, color = colors.foreground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The @handle line is dropped when the username is blank.
            if (user.username.isNotBlank()) Text("@${user.username}", color = colors.mutedForeground, fontSize = 13.sp, maxLines = 1)
        }
    }
}

@Composable
private fun MessageHitRow(
    hit: MessageSearchHit,
    chats: List<ChatListItem>,
    selfId: String,
    colors: WelveTecColors,
    onOpen: () -> Unit,
) {
    // The title comes from the loaded chat list; a hit in a chat not in allChats is shown as
    // untitled.
    val chat = chats.firstOrNull { it.summary.id == hit.chatId }?.summary
    val label = MessagePreview.label(hit.message)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                chat?.let { chatTitle(it, selfId) } ?: stringResource(R.string.common_untitled),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            listTime(hit.message.createdAt)?.let { Text(it, color = colors.mutedForeground, fontSize = 12.sp) }
        }
        // Two lines, not one as in chat rows, so more of the matched text is visible.
        Text(
            when (label) {
                is MessagePreview.Label.Res -> stringResource(label.id)
                is MessagePreview.Label.Text -> label.value
            },
            color = colors.mutedForeground,
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ScopeTabs(selected: SearchScope, colors: WelveTecColors, onSelect: (SearchScope) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tabs follow the enum's declaration order; the when below names each entry, so a new
        // scope must be given a label there before this compiles.
        SearchScope.entries.forEach { scope ->
            val active = scope == selected
            Text(
                stringResource(
                    when (scope) {
                        SearchScope.Chats -> R.string.search_scope_chats
                        SearchScope.Messages -> R.string.search_scope_messages
                        SearchScope.Global -> R.string.search_scope_global
                    },
                ),
                modifier = Modifier
                    .clip(CircleShape)
                    .background(if (active) colors.brand else colors.muted)
                    .clickable { onSelect(scope) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (active) colors.brandForeground else colors.mutedForeground,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

@Composable
private fun SelectionHeader(
    count: Int,
    running: Boolean,
    showArchived: Boolean,
    onClear: () -> Unit,
    onAction: (InboxAction) -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    Row(verticalAlignment = Alignment.CenterVertically) {
        // While a batch runs, the selection cannot be cleared, and the actions are replaced by a
        // spinner below.
        GlassIconButton(
            icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
            contentDescription = stringResource(R.string.common_close),
            onClick = onClear,
            enabled = !running,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            if (running) stringResource(R.string.inbox_batch_working) else stringResource(R.string.inbox_selected_count, count),
            modifier = Modifier.weight(1f),
            color = colors.foreground,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        if (running) {
            CircularProgressIndicator(Modifier.size(20.dp), color = colors.mutedForeground, strokeWidth = 2.dp)
        } else {
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_check_check),
                contentDescription = stringResource(R.string.chats_mark_read),
                onClick = { onAction(InboxAction.MarkRead) },
            )
            Spacer(Modifier.width(6.dp))
            // In the archive the middle action unarchives; elsewhere it archives, matching the
            // list being shown.
            if (showArchived) {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_archive_restore),
                    contentDescription = stringResource(R.string.chats_unarchive),
                    onClick = { onAction(InboxAction.Unarchive) },
                )
            } else {
                GlassIconButton(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_archive),
                    contentDescription = stringResource(R.string.chats_archive),
                    onClick = { onAction(InboxAction.Archive) },
                )
            }
            Spacer(Modifier.width(6.dp))
            GlassIconButton(
                icon = ImageVector.vectorResource(R.drawable.ic_mw_trash2),
                contentDescription = stringResource(R.string.chats_delete),
                onClick = { onAction(InboxAction.Delete) },
                tint = colors.danger,
            )
        }
    }
}

@Composable
private fun BatchResult(result: InboxResult, colors: WelveTecColors) {
    // A failure wins over the counts: one failed chat out of five shows only the failure text. A
    // Delete result with no failures reaches else and draws nothing.
    val text = when {
        result.failed > 0 -> stringResource(R.string.inbox_batch_failed)
        result.action == InboxAction.MarkRead -> pluralStringResource(R.plurals.inbox_batch_read, result.completed, result.completed)
        result.action == InboxAction.Archive -> pluralStringResource(R.plurals.inbox_batch_archived, result.completed, result.completed)
        result.action == InboxAction.Unarchive -> pluralStringResource(R.plurals.inbox_batch_unarchived, result.completed, result.completed)
        // Deleted chats leave the list, which says it well enough.
        else -> return
    }
    Text(
        text,
        color = if (result.failed > 0) colors.danger else colors.mutedForeground,
        fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
    )
}

@Composable
private fun ChatActionsSheet(
    item: ChatListItem,
    colors: WelveTecColors,
    onDismiss: () -> Unit,
    onMarkRead: () -> Unit,
    onPin: () -> Unit,
    onNotifications: () -> Unit,
    onArchive: () -> Unit,
    onSelect: () -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit,
) {
    // Every action closes the sheet first.
    fun closing(action: () -> Unit): () -> Unit = { onDismiss(); action() }
    // Every entry goes through closing, so onDismiss runs before the action. The notifications
    // entry thus clears menuChat and then sets notificationsChat.
    GlassActionSheet(onDismiss = onDismiss) {
        // Mark-read is offered only when the chat has unread messages, and leave only for groups.
        if (item.unreadCount > 0) MenuRow(R.drawable.ic_mw_check_check, stringResource(R.string.chats_mark_read), onClick = closing(onMarkRead))
        MenuRow(
            if (item.pinned) R.drawable.ic_mw_pin_off else R.drawable.ic_mw_pin,
            stringResource(if (item.pinned) R.string.chats_unpin else R.string.chats_pin),
            onClick = closing(onPin),
        )
        MenuRow(
            if (item.muted) R.drawable.ic_mw_bell else R.drawable.ic_mw_bell_off,
            stringResource(if (item.muted) R.string.chats_unmute else R.string.chats_mute),
            onClick = closing(onNotifications),
        )
        MenuRow(
            if (item.archived) R.drawable.ic_mw_archive_restore else R.drawable.ic_mw_archive,
            stringResource(if (item.archived) R.string.chats_unarchive else R.string.chats_archive),
            onClick = closing(onArchive),
        )
        MenuRow(R.drawable.ic_mw_circle_check, stringResource(R.string.inbox_select_chats), onClick = closing(onSelect))
        if (item.summary.isGroup) MenuRow(R.drawable.ic_mw_log_out, stringResource(R.string.chats_leave), colors.danger, closing(onLeave))
        MenuRow(R.drawable.ic_mw_trash2, stringResource(R.string.chats_delete), colors.danger, closing(onDelete))
    }
}

/** The rule ids a folder can hold, with their labels. */
private val folderRules = listOf(
    "direct" to R.string.inbox_folder_direct,
    "groups" to R.string.inbox_folder_groups,
    "channels" to R.string.inbox_folder_channels,
    "unread" to R.string.inbox_folder_unread,
)

/**
 * Creates a folder ([folder] null) or edits one: its name, rules, included chats and colour. The
 * editor stays open while saving and after an error; the caller closes it once the save is done.
 */
@Composable
private fun FolderEditor(
    folder: ChatFolder?,
    chats: List<ChatListItem>,
    selfId: String,
    busy: Boolean,
    error: String?,
    colors: WelveTecColors,
    onSave: (ChatFolder) -> Unit,
    onDismiss: () -> Unit,
) {
    // Every draft field is keyed by folder, so opening the editor for another folder, or for a new
    // one, starts from that folder's values. Recomposition with the same folder keeps the user's
    // edits.
    var name by remember(folder) { mutableStateOf(folder?.name.orEmpty()) }
    var rules by remember(folder) { mutableStateOf(folder?.rules.orEmpty().toSet()) }
    var include by remember(folder) { mutableStateOf(folder?.include.orEmpty().toSet()) }
    var color by remember(folder) { mutableStateOf(FolderIconColor.forFolder(folder?.id, folder?.icon, folder?.color)) }
    // A valid folder has a trimmed name of 1 to 32 characters and at least one rule or included
    // chat. "Work" with nothing ticked is invalid, and so is a name of spaces.
    val valid = name.trim().length in 1..32 && (rules.isNotEmpty() || include.isNotEmpty())
    // Tapping outside or pressing back does nothing while a save is in progress.
    Dialog(onDismissRequest = { if (!busy) onDismiss() }) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(WelveTecShapes.surface)
                .background(colors.card)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(if (folder == null) R.string.inbox_folder_create else R.string.inbox_folder_edit),
                color = colors.foreground,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The input is cut to 32 characters as typed; trimming happens only at validation and
            // save.
            GlassField(
                value = name,
                onValueChange = { name = it.take(32) },
                placeholder = stringResource(R.string.inbox_folder_name),
                modifier = Modifier.fillMaxWidth(),
            )
            SectionHeader(stringResource(R.string.inbox_folder_rules))
            // One checkbox per known rule; the rules set holds the rule ids.
            folderRules.forEach { (rule, label) ->
                CheckRow(stringResource(label), rule in rules, colors) { checked ->
                    rules = if (checked) rules + rule else rules - rule
                }
            }
            if (chats.isNotEmpty()) {
                SectionHeader(stringResource(R.string.inbox_folder_include))
                // The chat list has its own scroll, capped at 240 dp, inside the dialog's scroll,
                // so a long chat list does not push the buttons far down.
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    chats.forEach { item ->
                        val id = item.summary.id
                        CheckRow(chatTitle(item.summary, selfId), id in include, colors) { checked ->
                            include = if (checked) include + id else include - id
                        }
                    }
                }
            }
            // The colour picker starts from the folder's stored id, icon and colour, as
            // FolderIconColor.forFolder resolves them.
            FolderIconColorPicker(value = color, onChange = { color = it })
            error?.let { Text(it, color = colors.danger, fontSize = 13.sp) }
            if (busy) Text(stringResource(R.string.inbox_folder_saving), color = colors.mutedForeground, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                QuietButton(stringResource(R.string.cancel), onDismiss, Modifier.weight(1f))
                // Rules are saved in folderRules order, not tick order: ticking unread and then
                // direct saves direct, unread. Include keeps the order in which ids entered its
                // set. Editing copies the folder, so its id, exclusions and other fields stay; a
                // new folder gets a random UUID, no exclusions, and showCount on.
                PrimaryButton(
                    text = stringResource(R.string.settings_save),
                    onClick = {
                        val key = color.key
                        onSave(
                            folder?.copy(name = name.trim(), rules = folderRules.map { it.first }.filter { it in rules }, include = include.toList(), color = key)
                                ?: ChatFolder(
                                    id = UUID.randomUUID().toString(),
                                    name = name.trim(),
                                    rules = folderRules.map { it.first }.filter { it in rules },
                                    include = include.toList(),
                                    exclude = emptyList(),
                                    showCount = true,
                                    color = key,
                                ),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = valid && !busy,
                )
            }
        }
    }
}

/**
 * Tapping the row and tapping the checkbox both report the new checked value through onChange; the
 * parent owns the state and passes it back as checked.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, colors: WelveTecColors, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.inset)
            .clickable { onChange(!checked) }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onChange,
            colors = CheckboxDefaults.colors(checkedColor = colors.brand, checkmarkColor = colors.brandForeground),
        )
        Text(label, color = colors.foreground, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
