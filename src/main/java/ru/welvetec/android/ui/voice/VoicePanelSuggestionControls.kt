/*
 * Shows accept and reject controls in a row for a suggested music entry, with no host check. Both
 * pass the suggestion id to actions.musicReview: accept passes true and reject passes false.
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
fun RowScope.VoicePanelSuggestionControls(
    actions: VoicePanelActions,
    suggestion: VoiceMusicQueueEntry,
) {
    // Each callback is remembered per actions and suggestion, so a new lambda is built only when
    // either of them changes.
    VoiceControl(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_check),
        label = stringResource(R.string.voice_music_accept),
        onClick = remember(actions, suggestion) { { actions.musicReview(suggestion.id, true) } },
    )
    VoiceControl(
        icon = ImageVector.vectorResource(R.drawable.ic_mw_x),
        label = stringResource(R.string.voice_music_reject),
        onClick = remember(actions, suggestion) { { actions.musicReview(suggestion.id, false) } },
    )
}
