package ru.welvetec.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import ru.welvetec.core.designsystem.component.GlassCard
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.model.User

/**
 * Holds the panel's per-channel UI state and hands each value to VoicePanelContentBody together
 * with a setter lambda.
 */
@Composable
fun VoicePanelContent(
    channel: Channel,
    members: List<User>,
    state: VoiceUiState,
    actions: VoicePanelActions = VoicePanelActions(),
    modifier: Modifier = Modifier,
    watchPlayer: Player? = null,
    screenContent: @Composable ColumnScope.() -> Unit = { VoiceScreenShell() },
    statusContent: @Composable ColumnScope.() -> Unit = { Text("Подключаем Mini Wave Voice.", color = WelveTecThemeTokens.colors.mutedForeground) },
    participantAction: (@Composable (ChannelParticipant) -> Unit)? = null,
    routeControl: (@Composable () -> Unit)? = null
) {
    val colors = WelveTecThemeTokens.colors
    // Counts only when the voice session is for this same channel and is joining or joined. A
    // session in another channel leaves this panel inactive.
    val activeInChannel = state.channel?.id == channel.id && (state.joining || state.joined)
    // Keyed on channel.id, so the chosen activity and the open input fields reset when the panel
    // shows a different channel.
    var activity by remember(channel.id) { mutableStateOf<VoiceActivity?>(null) }
    // Draft watch URL typed by the user. It starts empty and is cleared on a channel switch like
    // the other keyed state.
    var pendingWatchUrl by remember(channel.id) { mutableStateOf("") }
    var showVideoInput by remember(channel.id) { mutableStateOf(false) }
    var showTrackInput by remember(channel.id) { mutableStateOf(false) }

    GlassCard(
        modifier = modifier.testTag("voice-panel")
    ) {
        VoicePanelContentBody(
            channel = channel,
            state = state,
            activeInChannel = activeInChannel,
            colors = colors,
            screenContent = screenContent,
            actions = actions,
            statusContent = statusContent,
            members = members,
            participantAction = participantAction,
            routeControl = routeControl,
            activity = activity,
            onActivityChange = { activity = it },
            pendingWatchUrl = pendingWatchUrl,
            onWatchUrlChange = { pendingWatchUrl = it },
            showTrackInput = showTrackInput,
            watchPlayer = watchPlayer,
            showVideoInput = showVideoInput,
            onShowVideoInputChange = { showVideoInput = it },
            onShowTrackInputChange = { showTrackInput = it }
        )
    }
}

@Composable
private fun VoiceControl(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    danger: Boolean = false,
    tag: String? = null
) {
    val colors = WelveTecThemeTokens.colors
    // Order sets priority: disabled beats danger, and danger beats selected. A disabled danger
    // control shows the muted look.
    val containerColor = when {
        !enabled -> colors.muted.copy(alpha = 0.6f)
        danger -> colors.danger.copy(alpha = 0.09f)
        selected -> colors.brandContainer
        else -> colors.muted
    }
    // The 48dp size matches the usual minimum touch target. The selected flag goes into semantics,
    // so the toggle state is not shown only by colour.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(48.dp)
            .clip(WelveTecShapes.surface)
            .background(containerColor)
            .semantics { this.selected = selected }
            .then(if (tag != null) Modifier.testTag(tag) else Modifier)
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(22.dp),
            tint = when {
                !enabled -> colors.disabledContent
                danger -> colors.danger
                selected -> colors.brandContent
                else -> colors.foreground
            }
        )
    }
}

@Composable
private fun VoiceMediaCard(
    title: String,
    artist: String,
    artwork: String?,
    fallback: ImageVector,
    modifier: Modifier = Modifier,
    controls: @Composable RowScope.() -> Unit = {}
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(WelveTecShapes.surface)
            .background(colors.muted)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(WelveTecShapes.inset)
                .background(colors.card),
            contentAlignment = Alignment.Center
        ) {
            // The fallback icon is drawn first and the image is layered over it. The icon shows
            // while loading and when artwork or its URL is null.
            Icon(fallback, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.mutedForeground)
            val url = artwork?.let { VoiceSharedProtocol.mediaUrl(it) }
            if (url != null) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("voice-media-artwork"),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // weight(1f) gives the text all remaining width, so the trailing controls stay at the end
        // and long titles are cut with an ellipsis.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = colors.foreground, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank artist leaves out the second line, so the title sits alone.
            if (artist.isNotBlank()) {
                Text(artist, color = colors.mutedForeground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        controls()
    }
}
