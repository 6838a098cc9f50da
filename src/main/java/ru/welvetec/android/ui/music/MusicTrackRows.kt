package ru.welvetec.android.ui.music

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.api.MusicCatalogTrack
import ru.welvetec.core.network.api.MusicTrack

/**
 * A catalog search hit. Tapping it plays the hit; the action saves it to the library. A hit the
 * library already holds shows as saved, and a hit without a stream URL cannot be played.
 */
@Composable
internal fun CatalogItem(
    track: MusicCatalogTrack,
    busy: Boolean,
    active: Boolean,
    uploadProgress: Boolean,
    onPlay: () -> Unit,
    onUpload: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    MusicCollectionRow(
        title = track.title,
        subtitle = trackSubtitle(track.artist, track.duration),
        artwork = track.artworkUrl,
        current = active,
        onClick = onPlay.takeIf { track.streamUrl.isNotBlank() },
    ) {
        when {
            uploadProgress -> CircularProgressIndicator(
                Modifier.padding(horizontal = 13.dp).size(22.dp), color = colors.brand, strokeWidth = 2.dp
            )
            track.trackId != null -> Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_check), stringResource(R.string.music_saved),
                Modifier.padding(horizontal = 12.dp), tint = colors.brand
            )
            // While another save runs the action is disabled, since only one save runs at a time.
            else -> IconButton(onUpload, enabled = !busy) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_plus), stringResource(R.string.music_save),
                    tint = if (busy) colors.disabledContent else colors.foreground
                )
            }
        }
    }
}

/**
 * A track of the account's library, with its offline copy, playlist and delete actions.
 * [downloadProgress] is null with no copy on the device, between 0 and 1 while it downloads, and 1
 * once it is kept. [onDelete] is null when the track cannot be deleted.
 */
@Composable
internal fun LibraryItem(
    track: MusicTrack,
    active: Boolean,
    onPlay: () -> Unit,
    downloadProgress: Float?,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onDelete: (() -> Unit)?,
    canManagePlaylists: Boolean,
    inPlaylist: Boolean,
    onPlaylist: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    MusicCollectionRow(
        title = track.title.ifBlank { track.fileName.orEmpty() },
        subtitle = trackSubtitle(track.artist, track.duration),
        artwork = track.artworkUrl.orEmpty(),
        current = active,
        onClick = onPlay,
    ) {
        when {
            downloadProgress == null -> IconButton(onDownload) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_download), stringResource(R.string.app_update_download),
                    tint = colors.mutedForeground
                )
            }
            // A kept copy is only marked; playback picks it up by itself.
            downloadProgress >= 1f -> Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_circle_check), null,
                Modifier.padding(horizontal = 12.dp), tint = colors.brand
            )
            // While downloading, the ring shows the progress and tapping it cancels.
            else -> IconButton(onCancelDownload) {
                Box(contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        progress = { downloadProgress }, modifier = Modifier.size(26.dp),
                        color = colors.brand, strokeWidth = 2.dp
                    )
                    Icon(
                        ImageVector.vectorResource(R.drawable.ic_mw_x), stringResource(R.string.cancel),
                        Modifier.size(12.dp), tint = colors.foreground
                    )
                }
            }
        }
        if (canManagePlaylists) {
            // The tint marks a track that some playlist already holds.
            IconButton(onPlaylist) {
                Icon(
                    ImageVector.vectorResource(R.drawable.ic_mw_list_plus), stringResource(R.string.music_playlist_add),
                    tint = if (inPlaylist) colors.brand else colors.mutedForeground
                )
            }
        }
        if (onDelete != null) {
            MusicOverflow { close ->
                DropdownMenuItem(
                    { Text(stringResource(R.string.music_delete), color = colors.danger) },
                    { close(); onDelete() }
                )
            }
        }
    }
}

/**
 * A library track with its queue actions. "Play next" and "Add to queue" are offered only for a
 * track other than the active one while a player is connected; a track already queued is not
 * added again. With shuffle on, playing next switches to ordered play, and the label says so.
 */
@Composable
internal fun LibraryRow(
    track: MusicTrack,
    active: Boolean,
    playing: Boolean,
    canQueueToConnected: Boolean,
    queued: Boolean,
    shuffleEnabled: Boolean,
    onPlay: () -> Unit,
    onAddToQueue: (Boolean) -> Unit,
    onChooseDestination: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    MusicCollectionRow(
        title = track.title.ifBlank { track.fileName.orEmpty() },
        subtitle = trackSubtitle(track.artist, track.duration),
        artwork = track.artworkUrl.orEmpty(),
        current = active,
        onClick = onPlay,
    ) {
        if (active) {
            Icon(
                ImageVector.vectorResource(if (playing) R.drawable.ic_mw_volume2 else R.drawable.ic_mw_pause),
                stringResource(if (playing) R.string.music_queue_current else R.string.music_pause),
                Modifier.padding(horizontal = 4.dp), tint = colors.brand
            )
        }
        MusicOverflow { close ->
            if (canQueueToConnected) {
                DropdownMenuItem(
                    { Text(stringResource(if (shuffleEnabled) R.string.music_queue_next_ordered else R.string.music_queue_next)) },
                    { close(); onAddToQueue(true) }
                )
                if (!queued) {
                    DropdownMenuItem({ Text(stringResource(R.string.music_queue_add)) }, { close(); onAddToQueue(false) })
                }
            }
            DropdownMenuItem({ Text(stringResource(R.string.music_playlist_add)) }, { close(); onChooseDestination() })
            DropdownMenuItem(
                { Text(stringResource(R.string.music_delete), color = colors.danger) },
                { close(); onDelete() }
            )
        }
    }
}

/** "Artist · 3:05", leaving out a blank artist or an unknown duration. */
private fun trackSubtitle(artist: String, durationSeconds: Double?): String =
    listOfNotNull(
        artist.takeIf { it.isNotBlank() },
        durationSeconds?.takeIf { it > 0 }?.let { playerClock((it * 1_000).toLong()) },
    ).joinToString(" · ")
