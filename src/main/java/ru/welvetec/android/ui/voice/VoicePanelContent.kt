/*
 * Draws the voice channel panel: a card that shows either a join button or, once this channel is
 * joining or joined, the call controls, the watch-together or shared-music section, status lines
 * and the participant list. VoicePanelContent holds the panel's own UI state (the open activity,
 * the typed watch link and the two input flags) and passes each value with a setter into the
 * stateless VoicePanelContentBody. The body picks VoiceWatchSection or VoiceMusicSection from the
 * open activity, and all of them build buttons with VoiceControl and media rows with
 * VoiceMediaCard. User requests leave only through VoicePanelActions callbacks; the panel itself
 * changes nothing but its local flags.
 */
package ru.welvetec.android.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.key
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.WelveTecColors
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
 * Public entry point. The slots let a caller supply the video area, the status block, a widget
 * after each participant row and an audio route control; by default the video area is an empty
 * shell and the status block is one fixed muted text line.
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
    // True only when the shared voice state points at this channel and a join is under way or
    // done. Joined to a different channel, or idle, gives false, so this panel shows the join
    // button and the roster from the channel record.
    val activeInChannel = state.channel?.id == channel.id && (state.joining || state.joined)
    // Every local flag is remembered with channel.id as key, so passing a different channel resets
    // them all; null means no activity section is open.
    var activity by remember(channel.id) { mutableStateOf<VoiceActivity?>(null) }
    // Text typed into the watch link field; it outlives closing and reopening the watch section
    // while the channel stays the same.
    var pendingWatchUrl by remember(channel.id) { mutableStateOf("") }
    var showVideoInput by remember(channel.id) { mutableStateOf(false) }
    var showTrackInput by remember(channel.id) { mutableStateOf(false) }

    GlassCard(
        modifier = modifier.testTag("voice-panel")
    ) {
        // The body gets plain values plus setter lambdas, so all panel state lives here and the
        // body only reads it and reports changes.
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

/**
 * Square 48 dp icon button shared by every control in the panel. The label is its only text, used
 * as the content description, and selected is published through semantics so accessibility
 * services and tests can read the toggle state.
 */
@Composable
internal fun VoiceControl(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    selected: Boolean = false,
    danger: Boolean = false,
    tag: String? = null
) {
    val colors = WelveTecThemeTokens.colors
    // Colours are chosen in priority order disabled, danger, selected, default; for example
    // enabled = false with selected = true gives the translucent muted fill, not the brand
    // container. The tint below follows the same order.
    val containerColor = when {
        !enabled -> colors.muted.copy(alpha = 0.6f)
        danger -> colors.danger.copy(alpha = 0.09f)
        selected -> colors.brandContainer
        else -> colors.muted
    }
    // The clip and background come before the button's own drawing, so the fill takes the surface
    // shape; the test tag is added only when a tag is given.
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

/**
 * One row for a media item: a 46 dp artwork box, a title line with an optional artist line that
 * takes the remaining width, then a trailing controls slot in RowScope.
 */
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
            // The fallback icon is drawn first and the image fills the box above it, so the icon
            // stays visible whenever no image is drawn, as when artwork is null.
            Icon(fallback, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.mutedForeground)
            // The raw artwork string goes through VoiceSharedProtocol.mediaUrl; a null result
            // skips the image, leaving only the fallback icon.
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
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(title, color = colors.foreground, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank artist leaves out the second line, so the title alone is centred vertically
            // in the row.
            if (artist.isNotBlank()) {
                Text(artist, color = colors.mutedForeground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Controls are placed after the weighted text column, so they keep their natural width at
        // the end and long titles are ellipsized instead.
        controls()
    }
}

/**
 * The panel itself: the channel header, the join button or the controls of the joined channel,
 * the watch-together and music activities, the status lines and the participant list.
 */
@Composable
private fun VoicePanelContentBody(
    channel: Channel,
    state: VoiceUiState,
    activeInChannel: Boolean,
    colors: WelveTecColors,
    screenContent: @Composable ColumnScope.() -> Unit,
    actions: VoicePanelActions,
    statusContent: @Composable ColumnScope.() -> Unit,
    members: List<User>,
    participantAction: (@Composable (ChannelParticipant) -> Unit)?,
    routeControl: (@Composable () -> Unit)?,
    activity: VoiceActivity?,
    onActivityChange: (VoiceActivity?) -> Unit,
    pendingWatchUrl: String,
    onWatchUrlChange: (String) -> Unit,
    showTrackInput: Boolean,
    watchPlayer: Player?,
    showVideoInput: Boolean,
    onShowVideoInputChange: (Boolean) -> Unit,
    onShowTrackInputChange: (Boolean) -> Unit,
) {
    // Inside the joined channel the local state is shown on top of the roster; outside it, the
    // channel record as the group screen last loaded it.
    val participants = if (activeInChannel) state.visibleParticipants else channel.participants
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_mw_audio_lines),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colors.brand,
            )
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(
                    channel.name,
                    color = colors.foreground,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Subtitle: inside the channel it reads connected only when joined and not
                // reconnecting, so joining or a reconnect shows connecting; outside, it is the
                // summary with the roster size, for example 3 for a record listing three
                // participants.
                Text(
                    if (activeInChannel) {
                        stringResource(
                            if (state.joined && !state.reconnecting) R.string.voice_connected else R.string.voice_connecting,
                        )
                    } else {
                        stringResource(R.string.voice_channel_summary, participants.size)
                    },
                    color = colors.mutedForeground,
                    fontSize = 12.sp,
                )
            }
            // The route control appears only while this channel is active.
            if (activeInChannel) routeControl?.invoke()
        }
        if (!activeInChannel) {
            // The join button is disabled when channel.canJoin is false; the listen-only note
            // below depends on canSpeak alone, so it can show under an enabled join button.
            Button(
                onClick = actions.join,
                enabled = channel.canJoin,
                modifier = Modifier.fillMaxWidth().testTag("voice-join"),
                shape = WelveTecShapes.surface,
            ) { Text(stringResource(R.string.voice_join)) }
            if (!channel.canSpeak) {
                Text(stringResource(R.string.voice_listen_only), color = colors.mutedForeground, fontSize = 12.sp)
            }
        } else {
            // Caller-supplied video area, placed above the controls row; the row scrolls
            // horizontally so all seven controls stay reachable on narrow screens.
            screenContent()
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The icon counts both self mute and forced mute, but the button is disabled while
                // force-muted, so the user sees the muted state without being able to change it.
                val muted = state.muted || state.forceMuted
                VoiceControl(
                    icon = ImageVector.vectorResource(if (muted) R.drawable.ic_mw_mic_off else R.drawable.ic_mw_mic),
                    label = stringResource(if (muted) R.string.voice_unmute else R.string.voice_mute),
                    onClick = actions.mute,
                    enabled = state.joined && !state.forceMuted,
                    selected = muted,
                    tag = "voice-mute",
                )
                // Deafen works only once joined; while still joining it is shown but disabled.
                VoiceControl(
                    icon = ImageVector.vectorResource(if (state.deafened) R.drawable.ic_mw_headphone_off else R.drawable.ic_mw_headphones),
                    label = stringResource(if (state.deafened) R.string.voice_undeafen else R.string.voice_deafen),
                    onClick = actions.deafen,
                    enabled = state.joined,
                    selected = state.deafened,
                    tag = "voice-deafen",
                )
                // The camera counts as on when a local video track exists, and the button is
                // disabled while cameraPending is true, so no second request can be made before
                // the first settles.
                VoiceControl(
                    icon = ImageVector.vectorResource(if (state.localVideo != null) R.drawable.ic_mw_video else R.drawable.ic_mw_video_off),
                    label = stringResource(R.string.call_camera),
                    onClick = actions.camera,
                    enabled = state.joined && !state.cameraPending,
                    selected = state.localVideo != null,
                    tag = "voice-camera",
                )
                // Screen sharing follows the same pattern, with screenPending disabling the
                // button.
                VoiceControl(
                    icon = ImageVector.vectorResource(if (state.screenSharing) R.drawable.ic_mw_monitor_up_active else R.drawable.ic_mw_monitor_up),
                    label = stringResource(if (state.screenSharing) R.string.voice_stop_screen else R.string.voice_start_screen),
                    onClick = actions.screenShare,
                    enabled = state.joined && !state.screenPending,
                    selected = state.screenSharing,
                    tag = "voice-screen",
                )
                // This only opens or closes the local watch section and calls no action; it also
                // shows as selected while the user is watching with the section closed.
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_monitor_play),
                    label = stringResource(R.string.voice_watch_title),
                    onClick = { onActivityChange(if (activity == VoiceActivity.Watch) null else VoiceActivity.Watch) },
                    enabled = state.joined,
                    selected = activity == VoiceActivity.Watch || state.watching,
                    tag = "voice-watch",
                )
                // Opening the music section first calls actions.openMusic; closing it calls
                // nothing.
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_music2),
                    label = stringResource(R.string.voice_music_title),
                    onClick = {
                        val next = if (activity == VoiceActivity.Music) null else VoiceActivity.Music
                        if (next != null) actions.openMusic()
                        onActivityChange(next)
                    },
                    enabled = state.joined,
                    selected = activity == VoiceActivity.Music || state.listening,
                    tag = "voice-music",
                )
                // Leave sets no enabled flag, so it stays usable while the join is still in
                // progress.
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_phone_off),
                    label = stringResource(R.string.voice_leave),
                    onClick = actions.leave,
                    danger = true,
                    tag = "voice-leave",
                )
            }
            // At most one activity section is open at a time, chosen by the local activity value.
            when (activity) {
                VoiceActivity.Watch -> VoiceWatchSection(
                    state = state,
                    actions = actions,
                    watchPlayer = watchPlayer,
                    pendingWatchUrl = pendingWatchUrl,
                    onWatchUrlChange = onWatchUrlChange,
                    showVideoInput = showVideoInput,
                    onShowVideoInputChange = onShowVideoInputChange,
                    onClose = { onActivityChange(null) },
                )
                VoiceActivity.Music -> VoiceMusicSection(
                    state = state,
                    actions = actions,
                    showTrackInput = showTrackInput,
                    onShowTrackInputChange = onShowTrackInputChange,
                    onClose = { onActivityChange(null) },
                )
                null -> {
                    // With no activity open, running ones still show as a card to join them.
                    state.watch?.let { watch ->
                        VoiceMediaCard(
                            title = watch.title.ifBlank { watch.videoId.orEmpty() },
                            artist = watch.channelTitle,
                            artwork = null,
                            fallback = ImageVector.vectorResource(R.drawable.ic_mw_monitor_play),
                            modifier = Modifier.clickable { onActivityChange(VoiceActivity.Watch) },
                        )
                    }
                    // Both cards can show at once when a watch and a music session run together;
                    // tapping one opens its section.
                    state.music?.let { music ->
                        VoiceMediaCard(
                            title = music.track.title,
                            artist = music.track.artist,
                            artwork = music.track.artworkUrl,
                            fallback = ImageVector.vectorResource(R.drawable.ic_mw_music2),
                            modifier = Modifier.clickable { onActivityChange(VoiceActivity.Music) },
                        )
                    }
                }
            }
        }
        // Status and the participant list are drawn in both branches, joined or not.
        statusContent()
        Text(
            stringResource(R.string.voice_panel_people),
            color = colors.mutedForeground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // Rows are keyed by userId, so each row keeps its composition state when the list
        // reorders. The matching User is found by a linear search of members and is null when the
        // participant is not among them.
        participants.forEach { person ->
            key(person.userId) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    VoiceParticipantRow(
                        person = person,
                        member = members.firstOrNull { it.id == person.userId },
                        modifier = Modifier.weight(1f),
                    )
                    participantAction?.invoke(person)
                }
            }
        }
    }
}

/** Watch together: a link to start from, or the video being watched with its controls. */
@Composable
private fun VoiceWatchSection(
    state: VoiceUiState,
    actions: VoicePanelActions,
    watchPlayer: Player?,
    pendingWatchUrl: String,
    onWatchUrlChange: (String) -> Unit,
    showVideoInput: Boolean,
    onShowVideoInputChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // The section reads watch once from state, so every branch below sees the same value within
    // one composition.
    val colors = WelveTecThemeTokens.colors
    val watch = state.watch
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.voice_watch_title),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                fontWeight = FontWeight.Medium,
            )
            TextButton(onClick = onClose) { Text(stringResource(R.string.voice_activity_close)) }
        }
        // The link form shows when nothing is being watched or the user asked to change the video;
        // return@Column ends the section there, so neither the media card nor the change button is
        // drawn in that mode.
        if (watch == null || showVideoInput) {
            OutlinedTextField(
                value = pendingWatchUrl,
                onValueChange = onWatchUrlChange,
                modifier = Modifier.fillMaxWidth().testTag("voice-watch-url"),
                label = { Text(stringResource(R.string.voice_watch_url)) },
                singleLine = true,
            )
            // Starting passes the text as typed, then clears the field and hides the form; the
            // button stays disabled for blank text or while mediaBusy is true.
            Button(
                onClick = {
                    actions.startWatch(pendingWatchUrl)
                    onWatchUrlChange("")
                    onShowVideoInputChange(false)
                },
                enabled = pendingWatchUrl.isNotBlank() && !state.mediaBusy,
                shape = WelveTecShapes.surface,
                modifier = Modifier.testTag("voice-watch-start"),
            ) { Text(stringResource(R.string.voice_watch_start)) }
            return@Column
        }
        VoiceMediaCard(
            title = watch.title.ifBlank { watch.videoId.orEmpty() },
            artist = watch.channelTitle,
            artwork = null,
            fallback = ImageVector.vectorResource(R.drawable.ic_mw_monitor_play),
        ) {
            // Play and pause are offered only to users who are watching; others get just the join
            // toggle.
            if (state.watching) {
                VoiceControl(
                    icon = ImageVector.vectorResource(if (watch.paused) R.drawable.ic_mw_play else R.drawable.ic_mw_pause),
                    label = stringResource(if (watch.paused) R.string.voice_shared_play else R.string.voice_shared_pause),
                    onClick = actions.watchPlayback,
                    tag = "voice-watch-playback",
                )
            }
            VoiceControl(
                icon = ImageVector.vectorResource(if (state.watching) R.drawable.ic_mw_eye_off else R.drawable.ic_mw_eye),
                label = stringResource(if (state.watching) R.string.voice_watch_leave else R.string.voice_watch_join),
                onClick = actions.toggleWatching,
                selected = state.watching,
                tag = "voice-watch-toggle",
            )
        }
        if (state.watching) {
            // The player view appears only while watching and when a player was passed in. The
            // factory builds the view once with its own controller off, update rebinds the player
            // on each recomposition, and onRelease detaches it when the view leaves composition.
            watchPlayer?.let { player ->
                AndroidView(
                    factory = { context -> PlayerView(context).apply { useController = false } },
                    update = { it.player = player },
                    onRelease = { it.player = null },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(WelveTecShapes.inset),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Back and forward call seekWatch with the same SEEK_STEP, negated for back.
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_skip_back),
                    label = stringResource(R.string.voice_seek_back),
                    onClick = { actions.seekWatch(-SEEK_STEP) },
                )
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_skip_forward),
                    label = stringResource(R.string.voice_seek_forward),
                    onClick = { actions.seekWatch(SEEK_STEP) },
                )
                VoiceControl(
                    icon = ImageVector.vectorResource(R.drawable.ic_mw_square),
                    label = stringResource(R.string.voice_shared_stop),
                    onClick = actions.stopWatch,
                    danger = true,
                    tag = "voice-watch-stop",
                )
            }
        }
        // Always shown below a running watch; it reopens the link form, whose field is usually
        // empty because starting clears it.
        TextButton(onClick = { onShowVideoInputChange(true) }) { Text(stringResource(R.string.voice_watch_change)) }
    }
}

/** Shared music: the track playing with its queue and suggestions, and the library to choose from. */
@Composable
private fun VoiceMusicSection(
    state: VoiceUiState,
    actions: VoicePanelActions,
    showTrackInput: Boolean,
    onShowTrackInputChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    val music = state.music
    // Host controls are given only when a session exists and its hostId equals the local selfId.
    val host = music != null && music.hostId == state.selfId
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.voice_music_title),
                modifier = Modifier.weight(1f),
                color = colors.foreground,
                fontWeight = FontWeight.Medium,
            )
            TextButton(onClick = onClose) { Text(stringResource(R.string.voice_activity_close)) }
        }
        if (music != null) {
            VoiceMediaCard(
                title = music.track.title,
                artist = music.track.artist,
                artwork = music.track.artworkUrl,
                fallback = ImageVector.vectorResource(R.drawable.ic_mw_music2),
            ) {
                // Play/pause, next and stop are host-only; the listen toggle below is offered to
                // everyone.
                if (host) {
                    VoiceControl(
                        icon = ImageVector.vectorResource(if (music.paused) R.drawable.ic_mw_play else R.drawable.ic_mw_pause),
                        label = stringResource(if (music.paused) R.string.voice_shared_play else R.string.voice_shared_pause),
                        onClick = actions.musicPlayback,
                        tag = "voice-music-playback",
                    )
                    VoiceControl(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_skip_forward),
                        label = stringResource(R.string.voice_music_next),
                        onClick = actions.musicNext,
                    )
                    VoiceControl(
                        icon = ImageVector.vectorResource(R.drawable.ic_mw_square),
                        label = stringResource(R.string.voice_shared_stop),
                        onClick = actions.stopMusic,
                        danger = true,
                        tag = "voice-music-stop",
                    )
                }
                VoiceControl(
                    icon = ImageVector.vectorResource(if (state.listening) R.drawable.ic_mw_volume2 else R.drawable.ic_mw_volume_x),
                    label = stringResource(if (state.listening) R.string.voice_music_leave else R.string.voice_music_join),
                    onClick = actions.toggleListening,
                    selected = state.listening,
                    tag = "voice-music-listen",
                )
            }
            // The listener count is passed to the string as text, and the line is hidden when
            // nobody listens.
            if (music.listenerIds.isNotEmpty()) {
                Text(
                    stringResource(R.string.voice_music_listeners, music.listenerIds.size.toString()),
                    color = colors.mutedForeground,
                    fontSize = 12.sp,
                )
            }
            // Queue rows are keyed by entry id; each row hands the host flag and the entry to
            // VoicePanelHostControls.
            if (music.queue.isNotEmpty()) {
                Text(stringResource(R.string.voice_music_queue_title), color = colors.mutedForeground, fontSize = 12.sp)
                music.queue.forEach { entry ->
                    key(entry.id) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            VoiceTrackLine(entry.track, Modifier.weight(1f))
                            VoicePanelHostControls(host, actions, entry)
                        }
                    }
                }
            }
            // Suggestions are listed only to the host and only when there are any.
            if (host && music.suggestions.isNotEmpty()) {
                Text(stringResource(R.string.voice_music_suggestions_title), color = colors.mutedForeground, fontSize = 12.sp)
                music.suggestions.forEach { suggestion ->
                    key(suggestion.id) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            VoiceTrackLine(suggestion.track, Modifier.weight(1f))
                            VoicePanelSuggestionControls(actions, suggestion)
                        }
                    }
                }
            }
        }
        // The choose button toggles the library picker and calls actions.openMusic only when
        // opening it; it is shown even with no session running, so a first track can be picked.
        TextButton(
            onClick = {
                if (!showTrackInput) actions.openMusic()
                onShowTrackInputChange(!showTrackInput)
            },
            modifier = Modifier.testTag("voice-music-choose"),
        ) { Text(stringResource(R.string.voice_music_choose)) }
        if (showTrackInput) {
            // An empty library shows one hint line, and the loop below then draws nothing.
            if (state.library.isEmpty()) {
                Text(stringResource(R.string.voice_music_library_empty), color = colors.mutedForeground, fontSize = 12.sp)
            }
            state.library.forEach { track ->
                key(track.id) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(WelveTecShapes.inset)
                            .clickable {
                                // Picking a track sends its id, then closes the picker.
                                actions.chooseMusic(track.id)
                                onShowTrackInputChange(false)
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        Text(track.title, color = colors.foreground, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (track.artist.isNotBlank()) {
                            Text(track.artist, color = colors.mutedForeground, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact title and artist lines for queue and suggestion rows, one size smaller than
 * VoiceMediaCard's text.
 */
@Composable
private fun VoiceTrackLine(track: VoiceMusicTrack, modifier: Modifier) {
    val colors = WelveTecThemeTokens.colors
    Column(modifier) {
        Text(track.title, color = colors.foreground, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (track.artist.isNotBlank()) {
            Text(track.artist, color = colors.mutedForeground, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The default screen area of the panel: without a slot from the caller it shows no video. */
@Composable
private fun ColumnScope.VoiceScreenShell() {
    // A zero-height child still counts in the parent column's 12 dp spacing, so the default slot
    // adds one gap and no visible content.
    Spacer(Modifier.height(0.dp))
}

/**
 * The seek step for the watch controls, applied as -SEEK_STEP for back and SEEK_STEP for forward.
 */
private const val SEEK_STEP = 10_000L
