/*
 * Shows a one-row banner about connection trouble, or nothing when no trouble is reported. It
 * picks one status from three flags: offline comes first, then server unavailability, then
 * reconnecting. The ConnectionStatus it picks supplies the title and icon resources. The banner
 * itself picks the detail text and icon tint for that status. The row is a polite live region that
 * merges its children, so accessibility services read the title and detail together when they
 * change.
 */
package ru.welvetec.android.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

private val bannerShape = WelveTecShapes.surface
private val iconShape = WelveTecShapes.inset

@Composable
fun ConnectionBanner(
    offline: Boolean,
    reconnecting: Boolean,
    serverUnavailable: Boolean,
    offlineDetail: Int,
    modifier: Modifier = Modifier,
) {
    // The order of the branches sets the priority, so offline and serverUnavailable both true
    // gives Offline. The else branch returns early, so nothing is composed when all three flags
    // are false.
    val status =
        when {
            offline -> ConnectionStatus.Offline
            serverUnavailable -> ConnectionStatus.ServerUnavailable
            reconnecting -> ConnectionStatus.Reconnecting
            else -> return
        }
    val colors = WelveTecThemeTokens.colors
    // The detail is a string resource id. Offline uses the caller's offlineDetail, and
    // Reconnecting gets null, so it shows only the title.
    val detail =
        when (status) {
            ConnectionStatus.Offline -> offlineDetail
            ConnectionStatus.ServerUnavailable -> R.string.connection_saved_messages
            ConnectionStatus.Reconnecting -> null
        }
    val iconColor =
        when (status) {
            ConnectionStatus.Offline -> colors.mutedForeground
            ConnectionStatus.ServerUnavailable -> colors.danger
            ConnectionStatus.Reconnecting -> colors.brand
        }
    Row(
        modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.94f), bannerShape)
            .border(Dp.Hairline, colors.hairline, bannerShape)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 10.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The icon backdrop uses the same status colour at 12% alpha, behind a 16dp icon in a 28dp
        // box.
        Box(
            Modifier
                .size(28.dp)
                .background(iconColor.copy(alpha = 0.12f), iconShape),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the title text next to it already names the
            // status.
            Icon(
                ImageVector.vectorResource(status.icon),
                null,
                Modifier.size(16.dp),
                tint = iconColor,
            )
        }
        // A weight of 1f gives the text column all the width left after the icon box.
        Column(Modifier.weight(1f)) {
            Text(
                stringResource(status.title),
                color = colors.foreground,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // The second line is composed only when the status has a detail resource.
            detail?.let {
                Text(
                    stringResource(it),
                    color = colors.mutedForeground,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
