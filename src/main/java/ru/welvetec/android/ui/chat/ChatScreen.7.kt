/*
 * Renders two chat screen pieces in Compose: a glass-styled pill that labels a day, and a compact
 * clickable row showing a shared music track. The track row has artwork with a play icon, a title,
 * and an artist/duration line. Both read colours from WelveTecThemeTokens and shapes from
 * WelveTecShapes. Taps on the track row go to the caller's onPlay callback, and artwork loads
 * through Coil from an absolute URL built by WelveTecEndpoints.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.welvetec.android.R
import ru.welvetec.core.data.SharedMusic
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

@Composable
private fun DayPill(day: DayLabel, modifier: Modifier = Modifier) {
    val c = WelveTecThemeTokens.colors
    // A string resource in day.res takes precedence, and day.text is used only when res is null.
    val label = day.res?.let { stringResource(it) } ?: day.text
    Text(
        text = label,
        modifier = modifier
            .liquidGlass(WelveTecShapes.inset, 26.dp)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        color = c.mutedForeground,
        fontSize = 12.sp,
    )
}

@Composable
private fun SharedTrackBody(shared: SharedMusic, onPlay: () -> Unit) {
    val c = WelveTecThemeTokens.colors
    // The row is capped at 260dp wide. It is clipped before clickable so the touch ripple stays
    // inside the rounded shape, and the padding comes after clickable so the padded edge is also
    // tappable.
    Row(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .clip(WelveTecShapes.surface)
            .clickable(onClick = onPlay)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(WelveTecShapes.surface)
                .background(c.muted),
            contentAlignment = Alignment.Center,
        ) {
            val artworkUrl = shared.artworkUrl
            // A null or blank URL skips loading entirely, so the muted background shows behind the
            // icon.
            if (!artworkUrl.isNullOrBlank()) {
                AsyncImage(
                    model = WelveTecEndpoints.absolute(artworkUrl),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The icon is declared after the image, so it is drawn on top of the artwork in the
            // centre of the Box.
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_play),
                contentDescription = stringResource(R.string.music_shared_label),
                tint = c.foreground,
            )
        }
        // weight(1f) gives the text column only the width left after the 46dp thumbnail and
        // spacing, so a long title ellipsizes instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = shared.title,
                color = c.foreground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Artist and duration (seconds shown as m:ss), skipping missing parts
            val sub = buildList {
                // A blank artist string counts as missing.
                shared.artist?.takeIf { it.isNotBlank() }?.let { add(it) }
                shared.duration?.let {
                    // Any fraction is dropped by toInt, then minutes and zero-padded seconds are
                    // derived; for example, 185 gives 185 / 60 = 3 and 185 % 60 = 5, so "3:05".
                    val s = it.toInt()
                    add("%d:%02d".format(s / 60, s % 60))
                }
            }.joinToString(" · ")
            // When both artist and duration are absent, sub is empty and this Text still takes up
            // its line.
            Text(
                text = sub,
                color = c.mutedForeground,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
