/*
 * Builds the music screen's collection panels as Compose UI: the play queue sheet, the sleep timer
 * sheet, the playlist list and detail pane, the sheet that picks a playlist for a track, the track
 * picker, and the playlist name dialog. These panels keep no data of their own. They render the
 * snapshots and lists they are given and report each user choice through callbacks keyed by track
 * or playlist id. Most rows go through MusicCollectionRow, which puts a clickable body next to a
 * separate actions slot. Reorder and remove menus come from TrackOrderMenu, which builds on
 * MusicOverflow's open/close state, so every menu entry closes the menu before it runs its action.
 */
package ru.welvetec.android.ui.music

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassActionSheet
import ru.welvetec.android.ui.component.GlassDropdownMenu
import ru.welvetec.android.ui.component.GlassField
import ru.welvetec.core.designsystem.theme.WelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints
import ru.welvetec.core.network.api.MusicTrack

/**
 * Shows the queue in the order of playback.queue, or an empty note. Rows are keyed by item id, so
 * each id must appear only once in the queue, because LazyColumn rejects duplicate keys.
 */
@Composable
fun MusicQueueSheet(
    playback: PlaybackSnapshot, onSelect: (String) -> Unit,
    onMove: (String, Int) -> Unit, onRemove: (String) -> Unit, onClose: () -> Unit
) {
    val colors = WelveTecThemeTokens.colors
    GlassActionSheet(onClose) {
        MusicSheetHeader(stringResource(R.string.music_queue), onClose)
        if (playback.queue.isEmpty()) { CollectionNote(stringResource(R.string.music_queue_empty)) } else {
            // The shuffle note sits above the list, and the list still follows playback.queue
            // exactly as given.
            if (playback.shuffle) { CollectionNote(stringResource(R.string.music_shuffle_on)) }
            // The height cap of 360dp keeps a long queue scrolling inside the sheet instead of
            // growing it.
            LazyColumn(
                Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The index is passed on so each row can tell whether it has a neighbour above or
                // below it.
                itemsIndexed(playback.queue, key = { _, item -> item.id }) { index, item ->
                    QueueItem(item, index, playback, onSelect, colors, onMove, onRemove)
                }
            }
        }
    }
}

/**
 * The deadline is compared against SystemClock.elapsedRealtime, so it is in that clock's
 * milliseconds, and null means no timer is set. Preset buttons report their minutes through onSet,
 * and the remaining time and cancel button show only while a deadline exists.
 */
@Composable
fun MusicSleepSheet(deadline: Long?, onSet: (Int) -> Unit, onClear: () -> Unit, onClose: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    // Counts down once per second until the deadline is reached.
    val remaining by produceState(0L, deadline) {
        // produceState restarts this loop whenever deadline changes. With a null deadline the loop
        // never runs, and the value is not shown because the Text below is guarded.
        while (deadline != null) {
            // Coercing to zero turns a deadline already in the past into 0 rather than a negative
            // count. For example, a deadline 2,500 ms ahead shows 2500, then about 1500 and 500,
            // then 0.
            value = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // Stopping at zero ends the polling, because the captured deadline never changes
            // inside this run and the loop would otherwise tick forever.
            if (value == 0L) break
            delay(1000L)
        }
    }
    GlassActionSheet(onClose) {
        MusicSheetHeader(stringResource(R.string.music_sleep_timer), onClose)
        CollectionNote(stringResource(R.string.music_sleep_note))
        if (deadline != null) {
            Text(
                stringResource(R.string.music_sleep_remaining, playerClock(remaining)),
                Modifier.padding(12.dp), color = colors.brand, style = MaterialTheme.typography.titleMedium
            )
        }
        Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
            // These four presets go to onSet as minutes, unchanged, and the same number is shown
            // in each label.
            listOf(15, 30, 60, 90).forEach { minutes ->
                TextButton(
                    { onSet(minutes) },
                    contentPadding = PaddingValues(horizontal = 6.dp)
                ) {
                    SleepOptionLabel(minutes)
                }
            }
        }
        // Cancel is offered only while a timer is running.
        if (deadline != null) {
            TextButton(
                onClear,
                modifier = Modifier.align(Alignment.End)
            ) {
                SleepClearLabel()
            }
        }
    }
}

/**
 * Works in two modes chosen by selected. With null it lists every playlist under a card for
 * creating one, and with a playlist it shows that playlist's header, actions and tracks.
 * bottomSpace becomes the list's bottom content padding, and onMoveTrack and onRemoveTrack receive
 * both the playlist id and the track id.
 */
@Composable
fun MusicPlaylistsPane(
    playlists: List<MusicPlaylist>, selected: MusicPlaylist?, currentTrackId: String?,
    bottomSpace: Dp, onNew: () -> Unit, onOpen: (String) -> Unit, onBack: () -> Unit,
    onPlay: (MusicPlaylist, String?) -> Unit, onRename: (MusicPlaylist) -> Unit,
    onDelete: (MusicPlaylist) -> Unit, onAdd: () -> Unit,
    onMoveTrack: (String, String, Int) -> Unit, onRemoveTrack: (String, String) -> Unit
) {
    val colors = WelveTecThemeTokens.colors
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = bottomSpace),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (selected == null) {
            item { NewPlaylistCard(colors, onNew) }
            // The empty note follows the create card, so creating a playlist stays reachable when
            // none exist.
            if (playlists.isEmpty()) { item { EmptyPlaylistsNote() } }
            items(playlists, key = { it.id }) { playlist -> PlaylistRow(playlist, colors, onOpen, onPlay) }
        } else {
            item { PlaylistDetailHeader(colors, onBack, selected, onRename, onDelete) }
            item { PlaylistDetailActions(selected, onPlay, onAdd) }
            if (selected.tracks.isEmpty()) { item { EmptyTracksNote() } }
            // Tracks are keyed by id, so a track id may appear only once within a playlist.
            itemsIndexed(selected.tracks, key = { _, track -> track.id }) { index, track ->
                PlaylistTrackRow(track, index, selected, currentTrackId, onPlay, onMoveTrack, onRemoveTrack)
            }
        }
    }
}

/**
 * Lists every playlist as a possible destination for the track and reports the chosen playlist's
 * id through onSelect. The tonal button at the bottom starts a new playlist instead.
 */
@Composable
fun PlaylistDestinationSheet(
    track: MusicTrack, playlists: List<MusicPlaylist>, onSelect: (String) -> Unit,
    onNew: () -> Unit, onClose: () -> Unit
) {
    GlassActionSheet(onClose) {
        MusicSheetHeader(stringResource(R.string.music_playlist_add), onClose)
        // A blank title falls back to the file name, and to an empty note when there is no file
        // name either.
        CollectionNote(track.title.ifBlank { track.fileName .orEmpty() })
        LazyColumn(
            Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            items(playlists, key = { it.id }) { playlist -> PlaylistDestinationRow(playlist, track, onSelect) }
        }
        FilledTonalButton(
            onNew, modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = WelveTecShapes.surface
        ) { PlaylistDestinationNewLabel() }
    }
}

/**
 * Filters the library by the trimmed query as a case-insensitive substring of title, artist or
 * file name. A blank query matches every track, because every string contains the empty string.
 * For example, " rock " becomes "rock" and matches a title of "Rock On".
 */
@Composable
fun PlaylistTracksPicker(
    playlist: MusicPlaylist,
    library: List<MusicTrack>,
    onAdd: (MusicTrack) -> Unit,
    onClose: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    var query by remember { mutableStateOf("") }
    // This set is rebuilt only when the playlist's track list changes, and it gives each row a
    // constant-time membership check.
    val added = remember(playlist.tracks) { playlist.tracks.mapTo(HashSet()) { it.id } }
    val filtered = remember(library, query) {
        val q = query.trim()
        library.filter { track ->
            track.title.contains(q, ignoreCase = true) ||
                track.artist.contains(q, ignoreCase = true) ||
                (track.fileName ?: "").contains(q, ignoreCase = true)
        }
    }
    GlassActionSheet(onClose) {
        MusicSheetHeader(stringResource(R.string.music_playlist_add_tracks), onClose)
        GlassField(query, { query = it }, stringResource(R.string.music_search_hint), Modifier.fillMaxWidth())
        // With a blank query an empty result can only mean the library itself is empty, so that
        // message is chosen. Otherwise the query matched nothing.
        if (filtered.isEmpty()) {
            CollectionNote(stringResource(
                if (query.isBlank()) R.string.music_empty else R.string.music_no_results
            ))
        }
        // imePadding keeps the results above the on-screen keyboard while the search field is
        // focused.
        LazyColumn(
            Modifier.heightIn(max = 340.dp).imePadding(), verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            items(filtered, key = { it.id }) { track -> PickerTrackRow(track, added, onAdd, colors) }
        }
    }
}

/**
 * A null playlist means a new playlist is being created, and otherwise the dialog renames the
 * given one with its current name filled in. The text state is keyed by playlist id, so opening
 * the dialog for another playlist resets it. Input is cut to 64 characters as typed, then trimmed
 * on save, so "  Mix  " is applied as "Mix". Save stays disabled while the name is blank.
 */
@Composable
fun PlaylistNameDialog(playlist: MusicPlaylist?, onApply: (String) -> Unit, onClose: () -> Unit) {
    var name by remember(playlist?.id) { mutableStateOf(playlist?.name.orEmpty()) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                { onApply(name.trim()) },
                enabled = name.isNotBlank()
            ) { SaveLabel() }
        },
        dismissButton = {
            TextButton(
                onClose
            ) { CancelLabel() }
        },
        title = { Text(stringResource(if (playlist == null) R.string.music_playlist_new else R.string.music_playlist_rename)) },
        text = { OutlinedTextField(name, { name = it.take(64) }, singleLine = true, label = { NameLabel() }) }
    )
}

/**
 * Holds the menu's open flag itself and hands items a close lambda, so each entry can dismiss the
 * menu without knowing about that state.
 */
@Composable
fun MusicOverflow(items: @Composable androidx.compose.foundation.layout.ColumnScope.(onClose: () -> Unit) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        IconButton({ open = true }) { OverflowIcon() }
        GlassDropdownMenu(open, { open = false }) { items { open = false } }
    }
}

/**
 * A null onUp or onDown leaves that entry out of the menu. Every entry closes the menu before
 * calling its action. removeLabel is a string resource id, so each caller picks its own wording
 * for removal.
 */
@Composable
internal fun TrackOrderMenu(
    onUp: (() -> Unit)?, onDown: (() -> Unit)?, removeLabel: Int, onRemove: () -> Unit
) = MusicOverflow { close ->
    onUp?.let { DropdownMenuItem({ MoveUpLabel() }, { close(); it() }) }
    onDown?.let { DropdownMenuItem({ MoveDownLabel() }, { close(); it() }) }
    DropdownMenuItem({ TrackOrderRemoveLabel(removeLabel) }, { close(); onRemove() })
}

/**
 * Shared row for queue, playlist, picker and destination entries. Being current tints the
 * background and title with the brand colour. A null onClick leaves the body inert, a blank title
 * shows the unknown-track text, and a blank subtitle is omitted.
 */
@Composable
internal fun MusicCollectionRow(
    title: String,
    subtitle: String,
    artwork: String,
    current: Boolean,
    onClick: (() -> Unit)?,
    actions: @Composable () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        Modifier.fillMaxWidth().clip(WelveTecShapes.surface)
            .background(if (current) colors.brand.copy(alpha = 0.13f) else colors.card),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only this weighted body takes the row click. The actions slot lies outside it, so taps
        // on menu or play buttons never also trigger onClick.
        Row(
            Modifier.weight(1f)
                .then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
                .padding(horizontal = 9.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Artwork(artwork, 42)
            Column(Modifier.weight(1f)) {
                Text(
                    title.ifBlank { stringResource(R.string.music_unknown_track) },
                    color = if (current) colors.brand else colors.foreground,
                    fontWeight = FontWeight.Medium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge
                )
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = colors.mutedForeground, maxLines = 1,
                        overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        actions()
    }
}

@Composable
private fun MusicSheetHeader(title: String, onClose: () -> Unit) {
    val colors = WelveTecThemeTokens.colors
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, Modifier.weight(1f).padding(start = 10.dp), color = colors.foreground,
            style = MaterialTheme.typography.titleLarge
        )
        // The close button uses the back string as its content description.
        IconButton(onClose) {
            Icon(ImageVector.vectorResource(R.drawable.ic_mw_x), stringResource(R.string.back), tint = colors.foreground)
        }
    }
}

@Composable
internal fun CollectionNote(content: String) {
    Text(content, Modifier.padding(10.dp), color = WelveTecThemeTokens.colors.mutedForeground,
        style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun QueueItem(
    item: QueuedTrack, index: Int, playback: PlaybackSnapshot, onSelect: (String) -> Unit,
    colors: WelveTecColors, onMove: (String, Int) -> Unit, onRemove: (String) -> Unit
) {
    // The playing track is neither moved nor removed, so it gets no menu; the others move only
    // where a neighbour exists in that direction.
    val current = item.id == playback.trackId
    MusicCollectionRow(
        title = item.title,
        subtitle = item.artist,
        artwork = item.artworkUri.orEmpty(),
        current = current,
        onClick = if (current) null else ({ onSelect(item.id) }),
    ) {
        // The playing row shows a speaker icon in place of the reorder menu.
        if (current) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_volume2), stringResource(R.string.music_queue_current),
                Modifier.padding(horizontal = 12.dp), tint = colors.brand
            )
        } else {
            // Up and down appear only where a neighbour exists. In a queue of three, index 0 gets
            // only down, index 2 gets only up, and index 1 gets both. onMove receives the item id
            // with -1 or +1.
            TrackOrderMenu(
                onUp = if (index > 0) ({ onMove(item.id, -1) }) else null,
                onDown = if (index < playback.queue.lastIndex) ({ onMove(item.id, 1) }) else null,
                removeLabel = R.string.music_queue_remove,
                onRemove = { onRemove(item.id) },
            )
        }
    }
}

@Composable
private fun SleepOptionLabel(minutes: Int) {
    // The minutes are passed to the format string as text, not as a number.
    Text(stringResource(R.string.music_sleep_minutes, minutes.toString()))
}

@Composable
private fun SleepClearLabel() {
    Text(stringResource(R.string.music_sleep_cancel), color = WelveTecThemeTokens.colors.danger)
}

@Composable
private fun NewPlaylistCard(colors: WelveTecColors, onNew: () -> Unit) {
    // The whole card is the click target for creating a playlist.
    Row(
        Modifier.fillMaxWidth().clip(WelveTecShapes.surface).background(colors.card)
            .clickable(onClick = onNew).padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(ImageVector.vectorResource(R.drawable.ic_mw_plus), null, tint = colors.brand)
        Text(stringResource(R.string.music_playlist_new), color = colors.brand, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun EmptyPlaylistsNote() {
    CollectionNote(stringResource(R.string.music_playlists_empty))
}

@Composable
private fun EmptyTracksNote() {
    CollectionNote(stringResource(R.string.music_playlist_empty))
}

@Composable
private fun PlaylistRow(
    playlist: MusicPlaylist, colors: WelveTecColors, onOpen: (String) -> Unit,
    onPlay: (MusicPlaylist, String?) -> Unit
) {
    // The first track's artwork stands for the playlist.
    MusicCollectionRow(
        title = playlist.name,
        subtitle = pluralStringResource(R.plurals.music_track_count, playlist.tracks.size, playlist.tracks.size),
        artwork = playlist.tracks.firstOrNull()?.artworkUrl.orEmpty(),
        current = false,
        onClick = { onOpen(playlist.id) },
    ) {
        // A null track id plays the playlist from its start.
        IconButton({ onPlay(playlist, null) }, enabled = playlist.tracks.isNotEmpty()) {
            // The tint follows the button's enabled state, so an empty playlist's play icon looks
            // disabled as well as ignoring taps.
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_play), stringResource(R.string.music_playlist_play),
                tint = if (playlist.tracks.isNotEmpty()) colors.foreground else colors.disabledContent
            )
        }
    }
}

@Composable
private fun LazyItemScope.PlaylistDetailHeader(
    colors: WelveTecColors, onBack: () -> Unit, selected: MusicPlaylist,
    onRename: (MusicPlaylist) -> Unit, onDelete: (MusicPlaylist) -> Unit
) {
    // Hands the pane's arguments to MusicPlaylistItem and invokes the result with this
    // LazyItemScope as receiver.
    with(MusicPlaylistItem(onBack, colors, selected, onRename, onDelete)) { invoke() }
}

@Composable
private fun LazyItemScope.PlaylistDetailActions(
    selected: MusicPlaylist, onPlay: (MusicPlaylist, String?) -> Unit, onAdd: () -> Unit
) {
    // Builds the actions item from PlaylistActionsItem and calls it with this LazyItemScope.
    PlaylistActionsItem(selected, onPlay, onAdd)(this)
}

@Composable
private fun PlaylistTrackRow(
    track: PlaylistTrack, index: Int, selected: MusicPlaylist, currentTrackId: String?,
    onPlay: (MusicPlaylist, String?) -> Unit, onMoveTrack: (String, String, Int) -> Unit,
    onRemoveTrack: (String, String) -> Unit
) {
    // The row is highlighted when its track id equals currentTrackId. Its click comes from
    // PlaylistTrackPlayAction, and the lambda returned by TrackOrderMenuContent is invoked inside
    // the actions slot.
    MusicCollectionRow(
        title = track.title,
        subtitle = track.artist,
        artwork = track.artworkUrl.orEmpty(),
        current = track.id == currentTrackId,
        onClick = PlaylistTrackPlayAction(onPlay, selected, track),
        actions = { TrackOrderMenuContent(index, onMoveTrack, selected, track, onRemoveTrack)() },
    )
}

@Composable
private fun PlaylistDestinationRow(playlist: MusicPlaylist, track: MusicTrack, onSelect: (String) -> Unit) {
    // A playlist that already holds the track is marked and not offered again.
    val holds = playlist.tracks.any { it.id == track.id }
    // The current highlight doubles as the marker for a playlist that already holds the track, and
    // its null onClick makes that row inert.
    MusicCollectionRow(
        title = playlist.name,
        subtitle = pluralStringResource(R.plurals.music_track_count, playlist.tracks.size, playlist.tracks.size),
        artwork = playlist.tracks.firstOrNull()?.artworkUrl.orEmpty(),
        current = holds,
        onClick = if (holds) null else ({ onSelect(playlist.id) }),
    ) {
        // Only playlists that already hold the track get the check icon, and the others leave the
        // actions slot empty.
        if (holds) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_check), null,
                Modifier.padding(horizontal = 12.dp), tint = WelveTecThemeTokens.colors.brand
            )
        }
    }
}

@Composable
private fun PlaylistDestinationNewLabel() {
    Text(stringResource(R.string.music_playlist_new))
}

@Composable
private fun PickerTrackRow(track: MusicTrack, added: Set<String>, onAdd: (MusicTrack) -> Unit, colors: WelveTecColors) {
    // Tracks already in the playlist are marked and cannot be added twice.
    val present = track.id in added
    MusicCollectionRow(
        title = track.title.ifBlank { track.fileName.orEmpty() },
        subtitle = track.artist,
        artwork = track.artworkUrl.orEmpty(),
        current = present,
        onClick = if (present) null else ({ onAdd(track) }),
    ) {
        // Tracks not yet added can be added from either the row body or this icon, and both call
        // onAdd with the same track. An added track's icon is decorative, so it gets no content
        // description and no click.
        Icon(
            ImageVector.vectorResource(if (present) R.drawable.ic_mw_check else R.drawable.ic_mw_plus),
            if (present) null else stringResource(R.string.music_playlist_add),
            Modifier.then(if (present) Modifier else Modifier.clickable { onAdd(track) }).padding(horizontal = 12.dp), tint = if (present) colors.brand else colors.mutedForeground
        )
    }
}

@Composable
private fun SaveLabel() {
    Text(stringResource(R.string.group_save))
}

@Composable
private fun CancelLabel() {
    Text(stringResource(R.string.cancel))
}

@Composable
private fun NameLabel() {
    Text(stringResource(R.string.music_playlist_name))
}

@Composable
private fun OverflowIcon() {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_mw_more_vertical), stringResource(R.string.music_track_actions),
        tint = WelveTecThemeTokens.colors.mutedForeground
    )
}

@Composable
private fun MoveUpLabel() {
    Text(stringResource(R.string.music_move_up))
}

@Composable
private fun MoveDownLabel() {
    Text(stringResource(R.string.music_move_down))
}

@Composable
private fun TrackOrderRemoveLabel(removeLabel: Int) {
    // The label uses the danger colour to set removal apart from the move entries.
    Text(stringResource(removeLabel), color = WelveTecThemeTokens.colors.danger)
}

/** Square cover art with rounded corners; a music note stands in when there is no artwork. */
@Composable
internal fun Artwork(url: String, size: Int) {
    val colors = WelveTecThemeTokens.colors
    Box(
        Modifier.size(size.dp).clip(WelveTecShapes.inset).background(colors.muted),
        contentAlignment = Alignment.Center
    ) {
        // Without a URL, a note icon is drawn at half the box size using integer division, so a
        // size of 42 gives 21dp.
        if (url.isBlank()) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_music2), null,
                Modifier.size((size / 2).dp), tint = colors.mutedForeground
            )
        } else {
            // The URL goes through WelveTecEndpoints.absolute before loading, and Crop fills the
            // square box, trimming any overflow.
            AsyncImage(
                model = WelveTecEndpoints.absolute(url), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop
            )
        }
    }
}

/** The back button content of an opened playlist. */
@Composable
internal fun playlistIconContent(colors: WelveTecColors) {
    // Uses the back string as the content description, matching the sheet close buttons.
    Icon(ImageVector.vectorResource(R.drawable.ic_mw_chevron_left), stringResource(R.string.back), tint = colors.foreground)
}

@Composable
internal fun deleteMenuLabel(colors: WelveTecColors) {
    // The danger colour marks deletion as destructive in the playlist menu.
    Text(stringResource(R.string.music_playlist_delete), color = colors.danger)
}
