/*
 * Draws the action row above a playlist's tracks in a lazy list: a play button that starts the
 * selected playlist and an outlined button that calls onAdd. The playlist and both callbacks are
 * fixed when the item is built, and invoke reads them each time the list composes the row. The
 * scope argument is not read.
 */
package ru.welvetec.android.ui.music

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecShapes

internal class PlaylistActionsItem(
    private val selected: MusicPlaylist,
    private val onPlay: (MusicPlaylist, String?) -> Unit,
    private val onAdd: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Top alignment keeps the tops of both buttons level even if one label wraps and makes its
        // button taller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A null track id plays the playlist from its start.
            FilledTonalButton(
                onClick = { onPlay(selected, null) },
                enabled = selected.tracks.isNotEmpty(),
                shape = WelveTecShapes.surface,
                content = { Text(stringResource(R.string.music_playlist_play)) },
            )
            // Unlike play, this button is never disabled, so an empty playlist still shows it.
            OutlinedButton(
                onClick = onAdd,
                shape = WelveTecShapes.surface,
                content = { Text(stringResource(R.string.music_playlist_add_tracks)) },
            )
        }
    }
}
