/*
 * Renders one music pane: the playlists pane, or a scrolling list of catalog search results or
 * library tracks. The caller passes in shared MutableState holders. Row callbacks either write to
 * those holders, which selects a playlist or requests an edit, delete or track chooser, or call
 * the view model directly for playback, uploads, downloads and playlist changes. Status rows for
 * loading, failure or empty results come before the track rows, and track rows are keyed so they
 * keep their identity as the lists change.
 */
package ru.welvetec.android.ui.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicTrack

/**
 * Any pane value other than Playlists or Catalog shows the library list.
 */
@Composable
internal fun MusicPaneContent(
    pane: MusicPane,
    playlist: MusicPlaylist?,
    playlistId: MutableState<String?>,
    state: State<MusicUiState>,
    bottomSpace: Dp,
    viewModel: MusicViewModel,
    visibleLibrary: List<MusicTrack>,
    playlistTrackIds: HashSet<String>,
    playlistEdit: MutableState<PlaylistEdit?>,
    playlistDelete: MutableState<MusicPlaylist?>,
    choosePlaylistTracks: MutableState<Boolean>,
    libraryQuery: MutableState<String>,
    trackDestination: MutableState<MusicTrack?>,
    deleting: MutableState<MusicTrack?>,
) {
    // Read lazily so the list content sees the latest state
    val uiState by state
    if (pane == MusicPane.Playlists) {
            // The remembered method references are keyed on viewModel, so each stays the same
            // instance until the view model changes. The other callbacks only write to state
            // holders.
            MusicPlaylistsPane(
                playlists = uiState.playlists,
                selected = playlist,
                currentTrackId = uiState.playback.trackId,
                bottomSpace = bottomSpace,
                onNew = { playlistEdit.value = PlaylistEdit() },
                onOpen = { playlistId.value = it },
                onBack = { playlistId.value = null },
                onMoveTrack = remember(viewModel) { viewModel::movePlaylistTrack },
                onRename = { playlistEdit.value = PlaylistEdit(it) },
                onDelete = { playlistDelete.value = it },
                onAdd = { choosePlaylistTracks.value = true },
                onRemoveTrack = remember(viewModel) { viewModel::removeFromPlaylist },
                onPlay = remember(viewModel) { viewModel::playPlaylist },
            )
    } else {
            // The bottom padding leaves bottomSpace below the last row, so the list can scroll its
            // final track clear of that space.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 16.dp, bottom = bottomSpace),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (pane == MusicPane.Catalog) {
                    // The when block emits at most one status row, using the first condition that
                    // matches. Catalog rows are emitted after it in every case, so a non-empty
                    // catalog still shows beneath the loading or failure row.
                    when {
                        uiState.searching -> item { CatalogLoadingItem() }
                        uiState.searchFailed -> item { SearchFailedContent(viewModel, uiState) }
                        uiState.catalog.isEmpty() -> item { CatalogEmptyContent(uiState) }
                    }
                    // LazyColumn keys must be unique. Prefixing the provider keeps rows apart when
                    // two providers return the same id, for example provider "a" and "b" with id
                    // "7" give "a7" and "b7".
                    items(uiState.catalog, key = { it.provider + it.id }) { track ->
                        CatalogTrackItem(track, uiState, viewModel)
                    }
                } else {
                    when {
                        uiState.loading -> item { LibraryLoadingItem() }
                        // While loading, the empty check is never reached. When offline, an empty
                        // list shows no message at all, only whatever rows follow.
                        visibleLibrary.isEmpty() && !uiState.offline -> item { LibraryEmptyContent(libraryQuery) }
                    }
                    // Library rows are keyed on the bare id, so a row keeps its state when
                    // filtering reorders or hides other tracks.
                    items(visibleLibrary, key = { it.id }) { track ->
                        LibraryTrackItem(
                            track = track,
                            playlistTrackIds = playlistTrackIds,
                            uiState = uiState,
                            viewModel = viewModel,
                            visibleLibrary = visibleLibrary,
                            addToPlaylist = trackDestination,
                            deleteTrack = deleting,
                        )
                    }
                }
            }
    }
}

@Composable
private fun CatalogLoadingItem() {
    Text(stringResource(R.string.music_search_loading), color = AppColors.MutedText, modifier = Modifier.padding(16.dp))
}

@Composable
private fun SearchFailedContent(viewModel: MusicViewModel, uiState: MusicUiState) {
    Text(stringResource(R.string.music_search_failed), color = AppColors.MutedText, modifier = Modifier.padding(16.dp))
    // Retry runs the last catalog query again.
    TextButton({ viewModel.onQueryChange(uiState.query) }) { Text(stringResource(R.string.music_search_retry)) }
}

@Composable
private fun CatalogEmptyContent(uiState: MusicUiState) {
    // A blank query, whether empty or whitespace only, shows the start prompt. Any other query
    // with no results shows the empty-results text.
    Text(
        if (uiState.query.isBlank()) {
            stringResource(R.string.music_catalog_start)
        } else {
            stringResource(R.string.music_catalog_empty)
        },
        color = AppColors.MutedText,
        modifier = Modifier.padding(16.dp),
    )
}

@Composable
private fun LibraryLoadingItem() {
    Text(stringResource(R.string.loading), color = AppColors.MutedText, modifier = Modifier.padding(16.dp))
}

@Composable
private fun LibraryEmptyContent(libraryQuery: MutableState<String>) {
    // Reading libraryQuery.value here means this row recomposes when the query text changes.
    Text(
        if (libraryQuery.value.isBlank()) {
            stringResource(R.string.music_library_empty)
        } else {
            stringResource(R.string.music_search_empty)
        },
        color = AppColors.MutedText,
        modifier = Modifier.padding(16.dp),
    )
}

/**
 * Example: with busyTrackId "t1", row t1 is busy and shows upload progress, every other row is
 * only busy, and with null no row is busy.
 */
@Composable
private fun CatalogTrackItem(
    track: MusicCatalogTrack,
    uiState: MusicUiState,
    viewModel: MusicViewModel,
) {
    // Catalog playback ids carry a "catalog:" prefix before the key, while library rows compare
    // the raw id. Only one save runs at a time: every row is busy while one is saved, and the
    // row being saved shows it in progress.
    CatalogItem(
        track = track,
        busy = uiState.busyTrackId != null,
        active = uiState.playback.trackId == "catalog:${track.key}",
        uploadProgress = uiState.busyTrackId == track.id,
        onPlay = remember(track, viewModel) { { viewModel.playCatalogTrack(track) } },
        onUpload = remember(track, viewModel) { { viewModel.uploadCatalogTrack(track) } },
    )
}

/**
 * Passing visibleLibrary with the track gives playTrack the list as it is currently filtered.
 * downloadProgress is null when the downloads map has no entry for the id. The onDelete lambda is
 * null for a blank id. Because it is remembered with uiState as a key, it is rebuilt on every
 * state change.
 */
@Composable
private fun LibraryTrackItem(
    track: MusicTrack,
    playlistTrackIds: HashSet<String>,
    uiState: MusicUiState,
    viewModel: MusicViewModel,
    visibleLibrary: List<MusicTrack>,
    addToPlaylist: MutableState<MusicTrack?>,
    deleteTrack: MutableState<MusicTrack?>,
) {
    // Playlist membership is matched on the track id.
    LibraryItem(
        track = track,
        active = uiState.playback.trackId == track.id,
        onPlay = remember(track, viewModel, visibleLibrary) { { viewModel.playTrack(track, visibleLibrary) } },
        downloadProgress = uiState.downloads[track.id],
        onDownload = remember(track, viewModel) { { viewModel.downloadTrack(track) } },
        onCancelDownload = remember(track, viewModel) { { viewModel.cancelDownload(track) } },
        onDelete = remember(track, uiState) {
            // No delete action is offered for a track without an id.
            track.id.takeIf { it.isNotBlank() }?.let { { deleteTrack.value = track } }
        },
        canManagePlaylists = true,
        inPlaylist = track.id in playlistTrackIds,
        onPlaylist = remember(track) { { addToPlaylist.value = track } },
    )
}
