/*
 * Draws the header row for one selected playlist inside a lazy list: a back button, the playlist
 * name with its track count, and an overflow menu that offers rename and delete. The constructor
 * fixes the playlist, colors and callbacks, and the composable invoke reads them on each
 * recomposition. Menu actions first close the menu and then pass the selected playlist to the
 * matching callback.
 */
package ru.welvetec.android.ui.music

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors

internal class MusicPlaylistItem(private val onBack: () -> Unit, private val colors: WelveTecColors, private val selected: MusicPlaylist, private val onRename: (MusicPlaylist) -> Unit, private val onDelete: (MusicPlaylist) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke () {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { playlistIconContent(colors) }
            // The weight of 1f gives the text column all the width left after the two buttons, so
            // the overflow menu stays at the row's end.
            Column(modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp)) {
                // One line with an ellipsis keeps a long name from wrapping and pushing the row
                // taller.
                Text(selected.name, color = colors.foreground, style = MaterialTheme.typography.titleLarge, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The size is passed twice: once to choose the plural form, once as the number
                // shown, so 1 and 5 tracks get their own wording.
                Text(pluralStringResource(R.plurals.music_track_count, selected.tracks.size, selected.tracks.size), color = colors.mutedForeground, style = MaterialTheme.typography.bodySmall)
            }
            MusicOverflow { close ->
                val renameAction = remember(close, onRename, selected) { { close(); onRename(selected) } }
                val deleteAction = remember(close, onDelete, selected) { { close(); onDelete(selected) } }
                DropdownMenuItem(text = { Text(stringResource(R.string.music_rename)) }, onClick = renameAction)
                DropdownMenuItem(text = { deleteMenuLabel(colors) }, onClick = deleteAction)
            }
        }
    }
}
