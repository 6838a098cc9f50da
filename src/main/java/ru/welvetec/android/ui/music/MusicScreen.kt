/*
 * Composes the music tab from one view-model state: a header with upload and refresh, pane chips,
 * a search field, the active pane's list, a bottom overlay of mini player and tab bar, the sliding
 * full player, and the sheets and dialogs drawn above them. Screen-local flags live in
 * MutableState holders. These are handed to the pane content and player content, while the sheets
 * and dialogs at the end of MusicScreen read them and clear them on close. Every user action goes
 * to a view-model method, and the screen only decides what is shown.
 */
package ru.welvetec.android.ui.music

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.api.MusicTrack

/**
 * The music tab: the library, the catalog search and the local playlists, with a mini player
 * above the tab bar and the full player, queue and sleep timer on top.
 *
 * [playerOpenRequest] grows by one for every request to show the player (the media notification);
 * each new value opens it. [shortcutOpened] is told once the Music launcher shortcut has landed
 * here. Back from the tab itself goes to the chats.
 */
@Composable
fun MusicScreen(
    onOpenChats: () -> Unit,
    bar: @Composable () -> Unit,
    playerOpenRequest: Long,
    shortcutOpened: (() -> Unit)?,
    viewModel: MusicViewModel = hiltViewModel(),
) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    val density = LocalDensity.current
    // The State holder is kept as well as its value because the provider row, player content and
    // pane content take the holder and read it when they compose. Collection follows the
    // lifecycle, so it pauses while the screen is below the started state.
    val state = viewModel.state.collectAsStateWithLifecycle()
    val uiState by state

    // Pane, open playlist, library query and the player flag survive activity recreation through
    // rememberSaveable. The sheet, dialog and picker flags below use plain remember, so they start
    // closed again after recreation.
    var pane by rememberSaveable { mutableStateOf(MusicPane.Library) }
    val playlistId = rememberSaveable { mutableStateOf<String?>(null) }
    val libraryQuery = rememberSaveable { mutableStateOf("") }
    val playerOpen = rememberSaveable { mutableStateOf(false) }
    val queueOpen = remember { mutableStateOf(false) }
    val sleepOpen = remember { mutableStateOf(false) }
    val playlistEdit = remember { mutableStateOf<PlaylistEdit?>(null) }
    val playlistDelete = remember { mutableStateOf<MusicPlaylist?>(null) }
    val choosePlaylistTracks = remember { mutableStateOf(false) }
    val trackDestination = remember { mutableStateOf<MusicTrack?>(null) }
    val deleting = remember { mutableStateOf<MusicTrack?>(null) }
    // Height of the mini player and tab bar that overlay the bottom of the lists.
    var bottomHeight by remember { mutableIntStateOf(0) }
    // The last request already served, so coming back to the tab does not reopen the player.
    var servedRequest by rememberSaveable { mutableLongStateOf(0L) }

    // Keyed on the callback itself, so the effect runs once for each new callback instance after
    // the tab first composes; with null it does nothing.
    LaunchedEffect(shortcutOpened) { shortcutOpened?.invoke() }
    // servedRequest starts at 0, so an initial request of 0 opens nothing. When the request grows
    // to 1, the player opens and 1 is stored. Returning to the tab recomposes with 1, which
    // matches the stored value, so the player stays as the user left it. The next notification tap
    // makes 2 and opens it again.
    LaunchedEffect(playerOpenRequest) {
        if (playerOpenRequest != servedRequest) {
            servedRequest = playerOpenRequest
            playerOpen.value = true
        }
    }
    // Each message is shown once and then dismissed.
    val messageText = uiState.message ?: uiState.messageRes?.let { context.getString(it) }
    // The effect restarts whenever the text changes. dismissMessage clears it to null, so the same
    // text arriving again later is a new key and is shown again.
    LaunchedEffect(messageText) {
        if (messageText != null) {
            Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show()
            viewModel.dismissMessage()
        }
    }

    // GetContent returns null when the user backs out of the picker, in which case nothing is
    // uploaded.
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.upload(uri)
    }
    // Both remembers are keyed on the view model and the state holder, which stay the same for the
    // screen's life, so these objects are built once instead of on every recomposition. The player
    // content receives the same open flags that the sheets at the end of this function read.
    val refresh = remember(viewModel) { MusicScreenRefreshFunction(viewModel) }
    val providerRow = remember(viewModel, state) { MusicScreenProviderRow(viewModel, state) }
    val playerContent = remember(state, viewModel) {
        MusicScreenPlayerContent(state, viewModel, playerOpen, queueOpen, sleepOpen)
    }

    // A blank query lists the whole library; otherwise title, artist and file name are searched.
    val visibleLibrary = remember(uiState.library, libraryQuery.value) {
        // For example, the query "  rock " trims to "rock" and matches a title "Rockstar"
        // regardless of case. A null file name becomes "", which never contains a non-empty query.
        // A query that is blank after trimming returns the library list unchanged.
        val q = libraryQuery.value.trim()
        if (q.isEmpty()) uiState.library else uiState.library.filter { track ->
            track.title.contains(q, ignoreCase = true) ||
                track.artist.contains(q, ignoreCase = true) ||
                track.fileName.orEmpty().contains(q, ignoreCase = true)
        }
    }
    // Ids of the tracks some playlist holds.
    val inPlaylists = remember(uiState.playlists) {
        // Collecting into a HashSet means a track held by several playlists appears once, and each
        // row checks membership in constant time. For example, playlists [a, b] and [b, c] give
        // {a, b, c}.
        uiState.playlists.flatMapTo(HashSet()) { playlist -> playlist.tracks.map { it.id } }
    }
    // Null when no playlist is open or the saved id no longer matches any playlist. A null value
    // also keeps the track picker below from showing.
    val playlist = uiState.playlists.firstOrNull { it.id == playlistId.value }
    val nowPlaying = uiState.nowPlaying

    // Later handlers win: the player closes first, then an open playlist, then the tab goes back
    // to the chats.
    BackHandler { onOpenChats() }
    // This handler also requires the Playlists pane, so a playlist id left over after switching to
    // another pane does not swallow Back there.
    BackHandler(enabled = pane == MusicPane.Playlists && playlistId.value != null) { playlistId.value = null }
    BackHandler(enabled = playerOpen.value) { playerOpen.value = false }

    // Children draw in order: the content column, then the bottom overlay over the lists, then the
    // full player over everything.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.music_title), Modifier.weight(1f),
                    color = colors.foreground, style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // The picker is limited to audio types. The button stays disabled and shows a
                // spinner while an upload runs.
                IconButton({ upload.launch("audio/*") }, enabled = !uiState.uploading) {
                    if (uiState.uploading) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = colors.brand, strokeWidth = 2.dp)
                    } else {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_plus), stringResource(R.string.music_upload), tint = colors.foreground)
                    }
                }
                // Disabled while a refresh runs, so repeated taps do not start overlapping
                // refreshes.
                IconButton(refresh, enabled = !uiState.refreshing) {
                    if (uiState.refreshing) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = colors.brand, strokeWidth = 2.dp)
                    } else {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_refresh_cw), stringResource(R.string.music_refresh), tint = colors.foreground)
                    }
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips follow the enum's declaration order. The when is exhaustive, so a new pane
                // will not compile until it has a label.
                MusicPane.entries.forEach { entry ->
                    ProviderChip(
                        label = stringResource(
                            when (entry) {
                                MusicPane.Library -> R.string.music_library
                                MusicPane.Catalog -> R.string.music_catalog
                                MusicPane.Playlists -> R.string.music_playlists
                            },
                        ),
                        selected = pane == entry,
                        onClick = { pane = entry },
                    )
                }
            }
            // The library is filtered on the device; the catalog is searched on the server.
            if (pane != MusicPane.Playlists) {
                // The catalog text lives in the view model and the library text in saveable screen
                // state, so one field switches between the two and each pane keeps its own query.
                val catalog = pane == MusicPane.Catalog
                GlassField(
                    value = if (catalog) uiState.query else libraryQuery.value,
                    onValueChange = { if (catalog) viewModel.onQueryChange(it) else libraryQuery.value = it },
                    placeholder = stringResource(R.string.music_search_hint),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    leading = { MusicScreenSearchIcon(colors)() },
                )
            }
            // The provider row slides in only on the Catalog pane.
            AnimatedVisibility(pane == MusicPane.Catalog) { with(providerRow) { invoke() } }
            // The library of an account whose sync failed is not known; say so instead of "empty".
            if (uiState.offline && pane == MusicPane.Library) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.music_offline), Modifier.weight(1f), color = AppColors.MutedText, fontSize = 13.sp)
                    TextButton(refresh) { Text(stringResource(R.string.music_refresh)) }
                }
            }
            // The weighted box takes the height left under the header. bottomSpace turns the
            // overlay's measured pixels into dp and adds 12dp. For example, 180 px at density 3
            // gives 60dp plus 12dp, or 72dp, so the last row can scroll clear of the mini player
            // and tab bar.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                MusicPaneContent(
                    pane = pane,
                    playlist = playlist,
                    playlistId = playlistId,
                    state = state,
                    bottomSpace = with(density) { bottomHeight.toDp() } + 12.dp,
                    viewModel = viewModel,
                    visibleLibrary = visibleLibrary,
                    playlistTrackIds = inPlaylists,
                    playlistEdit = playlistEdit,
                    playlistDelete = playlistDelete,
                    choosePlaylistTracks = choosePlaylistTracks,
                    libraryQuery = libraryQuery,
                    trackDestination = trackDestination,
                    deleting = deleting,
                )
            }
        }
        // onSizeChanged reports pixels after each layout. The height starts at 0 and changes as
        // the mini player appears or disappears, so the lists' bottom space follows it.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().onSizeChanged { bottomHeight = it.height }) {
            // The mini player hides while the full player is open; the tab bar is always shown.
            if (nowPlaying != null && !playerOpen.value) {
                MiniPlayer(
                    track = nowPlaying,
                    playback = uiState.playback,
                    onOpen = { playerOpen.value = true },
                    onToggle = viewModel::toggle,
                    onNext = viewModel::next,
                )
            }
            bar()
        }
        // Visibility also needs a playing track, so if nothing is playing the player slides out
        // even while playerOpen stays true. The slide offset is the player's full height, so it
        // enters from below the screen.
        AnimatedVisibility(
            visible = playerOpen.value && nowPlaying != null,
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            with(playerContent) { invoke() }
        }
    }

    // Sheets and dialogs are placed after the Box, outside its layout.
    if (queueOpen.value) {
        MusicQueueSheet(
            playback = uiState.playback,
            onSelect = viewModel::selectQueueTrack,
            onMove = viewModel::moveQueueTrack,
            onRemove = viewModel::removeQueueTrack,
            onClose = { queueOpen.value = false },
        )
    }
    if (sleepOpen.value) {
        // Choosing a duration closes the sheet, but clearing the timer leaves it open.
        MusicSleepSheet(
            deadline = uiState.sleepDeadline,
            onSet = { minutes -> viewModel.setSleepTimer(minutes); sleepOpen.value = false },
            onClear = viewModel::clearSleepTimer,
            onClose = { sleepOpen.value = false },
        )
    }
    // New playlist hands over from this sheet to the name dialog: it closes the sheet and opens
    // the dialog with the track as firstTrack.
    trackDestination.value?.let { track ->
        PlaylistDestinationSheet(
            track = track,
            playlists = uiState.playlists,
            onSelect = { id -> viewModel.addToPlaylist(id, track); trackDestination.value = null },
            // A new playlist made from here starts with the track in it.
            onNew = { trackDestination.value = null; playlistEdit.value = PlaylistEdit(firstTrack = track) },
            onClose = { trackDestination.value = null },
        )
    }
    // The picker needs both the flag and an open playlist; it adds each chosen track to that
    // playlist at once.
    if (choosePlaylistTracks.value && playlist != null) {
        PlaylistTracksPicker(
            playlist = playlist,
            library = uiState.library,
            onAdd = { track -> viewModel.addToPlaylist(playlist.id, track) },
            onClose = { choosePlaylistTracks.value = false },
        )
    }
    // A null existing playlist means create, otherwise rename. The dialog closes after apply in
    // both cases.
    playlistEdit.value?.let { edit ->
        PlaylistNameDialog(
            playlist = edit.existing,
            onApply = { name ->
                val existing = edit.existing
                if (existing != null) viewModel.renamePlaylist(existing.id, name) else viewModel.createPlaylist(name, edit.firstTrack)
                playlistEdit.value = null
            },
            onClose = { playlistEdit.value = null },
        )
    }
    playlistDelete.value?.let { target ->
        AlertDialog(
            onDismissRequest = { playlistDelete.value = null },
            confirmButton = {
                TextButton({
                    // If the deleted playlist is the open one, its id is cleared, so the screen
                    // stops pointing at a playlist that is gone.
                    viewModel.deletePlaylist(target.id)
                    if (playlistId.value == target.id) playlistId.value = null
                    playlistDelete.value = null
                }) { Text(stringResource(R.string.music_playlist_delete), color = colors.danger) }
            },
            dismissButton = { TextButton({ playlistDelete.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(target.name) },
            text = { Text(stringResource(R.string.music_playlist_delete_note)) },
        )
    }
    // Confirming deletes by track id and closes the dialog. The title falls back to the file name,
    // then to an unknown-track label, when the title is blank.
    deleting.value?.let { track ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            confirmButton = {
                TextButton({
                    viewModel.delete(track.id)
                    deleting.value = null
                }) { Text(stringResource(R.string.music_delete), color = colors.danger) }
            },
            dismissButton = { TextButton({ deleting.value = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(track.title.ifBlank { track.fileName ?: stringResource(R.string.music_unknown_track) }) },
        )
    }
}

/** A provider or pane switch: a rounded label, filled while selected. */
@Composable
internal fun ProviderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Role.Tab lets accessibility services announce each chip as a tab. The minimum height keeps a
    // 36dp touch target.
    val colors = WelveTecThemeTokens.colors
    Box(
        Modifier.heightIn(min = 36.dp).clip(WelveTecShapes.surface)
            .background(if (selected) colors.brandContainer else colors.muted)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) colors.brandContent else colors.foreground,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/** The playing track above the tab bar; tapping it opens the full player. */
@Composable
private fun MiniPlayer(
    track: MusicTrack,
    playback: PlaybackSnapshot,
    onOpen: () -> Unit,
    onToggle: () -> Unit,
    onNext: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    // The whole card opens the full player, while its icon buttons handle their own taps. The
    // progress line at the bottom is the position over the duration, clamped to 0 to 1. For
    // example, 90,000 ms of 180,000 ms gives 0.5, and a position past the end shows 1.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)
            .clip(WelveTecShapes.surface).background(colors.card)
            .clickable(onClickLabel = stringResource(R.string.music_player_open), onClick = onOpen),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Artwork is requested at 40; a missing URL is passed as an empty string.
            Artwork(track.artworkUrl.orEmpty(), 40)
            Column(Modifier.weight(1f)) {
                Text(
                    track.title.ifBlank { track.fileName ?: stringResource(R.string.music_unknown_track) },
                    color = colors.foreground, fontWeight = FontWeight.Medium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A playback error replaces the artist line and switches to the danger colour.
                Text(
                    playback.error ?: track.artist.ifBlank { stringResource(R.string.music_unknown_artist) },
                    color = if (playback.error != null) colors.danger else colors.mutedForeground,
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The icon follows playWhenReady, whether playback is wanted, so it shows pause while
            // the player is buffering toward play.
            IconButton(onToggle) {
                Icon(
                    ImageVector.vectorResource(if (playback.playWhenReady) R.drawable.ic_mw_pause else R.drawable.ic_mw_play),
                    stringResource(if (playback.playWhenReady) R.string.music_pause else R.string.music_play),
                    tint = colors.foreground,
                )
            }
            // Disabled, with a dimmed icon, when the queue has no next item.
            IconButton(onNext, enabled = playback.hasNext) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_skip_forward), stringResource(R.string.music_next),
                    tint = if (playback.hasNext) colors.foreground else colors.disabledContent,
                )
            }
        }
        // Progress through the track; empty until the duration is known.
        LinearProgressIndicator(
            progress = { if (playback.durationMs > 0) (playback.positionMs.toFloat() / playback.durationMs).coerceIn(0f, 1f) else 0f },
            modifier = Modifier.fillMaxWidth().height(2.dp),
            color = colors.brand,
            trackColor = colors.muted,
        )
    }
}
