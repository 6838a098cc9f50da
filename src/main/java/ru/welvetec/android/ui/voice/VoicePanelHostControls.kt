/*
 * Shows two controls in a row for a queued music entry, and only when host is true. Both pass the
 * entry id to actions.musicQueue: the play control passes false and the remove control passes
 * true.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import ru.welvetec.android.R

@Composable
fun RowScope.VoicePanelHostControls(
    host: Boolean,
    actions: VoicePanelActions,
    entry: VoiceMusicQueueEntry,
) {
    // A non-host caller gets no controls at all.
    if (!host) return

    VoiceControl(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_play),
        label = stringResource(R.string.voice_shared_play),
        onClick = remember(actions, entry) { { actions.musicQueue(entry.id, false) } },
    )
    VoiceControl(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
        label = stringResource(R.string.voice_music_remove),
        onClick = remember(actions, entry) { { actions.musicQueue(entry.id, true) } },
    )
}
