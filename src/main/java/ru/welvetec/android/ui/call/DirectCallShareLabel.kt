/*
 * Fills the share button's row: an icon that switches to its active variant while sharing, an 8 dp
 * gap, and a text label. The label checks sharing before sharePending, so an active share reads as
 * stop even when a pending flag is also set.
 */
package ru.welvetec.android.ui.call

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R

@Composable
internal fun DirectCallShareLabel(sharing: Boolean, state: DirectCallUi) {
    Icon(
        ImageVector.vectorResource(if (sharing) R.drawable.ic_mw_monitor_up_active else R.drawable.ic_mw_monitor_up),
        contentDescription = null,
    )
    Spacer(Modifier.width(8.dp))
    Text(
        stringResource(
            when {
                sharing -> R.string.voice_stop_screen
                state.sharePending -> R.string.call_share_starting
                else -> R.string.voice_start_screen
            },
        ),
    )
}
