/*
 * Connects one voice channel's panel to VoiceViewModel by collecting its state, working out
 * whether this channel owns the current session, and passing action lambdas and content slots to
 * VoicePanelContent. Microphone, notification and camera permission requests, and the
 * screen-capture consent screen, go through activity-result launchers whose callbacks call back
 * into the view model. Video tiles draw WebRTC tracks through SurfaceViewRenderer, using the view
 * model's EGL context. One peer at a time can be expanded into a full-screen dialog, and its tile
 * in the list becomes a spacer. Error markers in the state are turned into localized strings at
 * the end.
 */
package ru.welvetec.android.ui.voice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.withStarted
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import ru.welvetec.android.R
import ru.welvetec.android.ui.call.CommunicationRouteButton
import ru.welvetec.android.ui.call.RouteOwner
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.Channel
import ru.welvetec.core.model.ChannelParticipant
import ru.welvetec.core.model.User

/**
 * The view model's session may belong to another channel, so everything this-channel-specific is
 * gated by isActive and joined rather than by the raw state flags.
 */
@Composable
fun VoicePanel(
    chatId: String,
    channel: Channel,
    members: List<User>,
    viewModel: VoiceViewModel,
    selfId: String?,
    onOpenProfile: (String) -> Unit,
    modifier: Modifier = Modifier,
    /**
     * Секция модерации в меню участника (`null` — без модерации).
     */
    moderation: (@Composable (ChannelParticipant, dismiss: () -> Unit) -> Unit)? = null,
) {
    // collectAsStateWithLifecycle stops collecting while the owner is below STARTED, so the panel
    // only recomposes from fresh state while visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Keyed on channel.id, so switching to another channel clears a stale permission error.
    var permissionDenied by remember(channel.id) { mutableStateOf(false) }
    // Holds the key issued by viewModel.projectionKey() while the consent screen is open; the
    // launcher callback hands it back and then clears it.
    var projectionKey by remember { mutableStateOf<VoiceSessionKey?>(null) }
    // Example: state.channel is channel B and joined is true, while this panel shows A, so
    // isActive is false and A's panel behaves as not joined.
    val isActive = state.channel?.id == channel.id && (state.joined || state.joining)
    val joined = isActive && state.joined
    val eglContext = viewModel.eglContext
    /**
     * Фиксированный участник, развёрнутый на fullscreen (`null` — свёрнуто).
     * Исчезает, когда пропадает его видео (ушла демонстрация) — см. [LaunchedEffect] ниже.
     */
    var expandedPeer by remember(channel.id) { mutableStateOf<VoiceVideoPeer?>(null) }
    /**
     * Участники с демонстрацией экрана или камерой, по userId.
     */
    val screenParticipants = state.participants
        .filter { it.screenShare || it.videoOn }
        .associateBy { it.userId }
    // Only tracks whose user has screenShare or videoOn in the participant list survive, which is
    // what lets the later getValue lookups by peer.userId find an entry.
    val videoPeers = if (joined) {
        state.videos.filter { it.userId in screenParticipants }
    } else {
        emptyList()
    }
    // A stored peer counts as expanded only while it is still among the shown videos and an EGL
    // context exists to render it.
    val expanded = expandedPeer?.takeIf { it in videoPeers && eglContext != null }
    // When the expanded peer drops out (its video stopped or the session ended), the stored choice
    // is cleared so a later track for that user does not reopen full screen.
    LaunchedEffect(expanded) {
        if (expanded == null) expandedPeer = null
    }

    // Local composable helper shared by the participant list and the full-screen dialog, so both
    // build the same menu for a participant.
    @Composable
    fun participantMenu(person: ChannelParticipant, onOpenVideo: (() -> Unit)? = null) {
        // Name fallback order: the chat member's bestName, then the participant's own bestName,
        // then the first 8 characters of the userId when that is blank.
        val member = members.firstOrNull { it.id == person.userId }
        ParticipantMenu(
            name = member?.bestName ?: person.bestName.ifBlank { person.userId.take(8) },
            onProfile = {
                expandedPeer = null
                onOpenProfile(person.userId)
            },
            readAudio = if (joined) {
                { viewModel.listenerAudio(person.userId) }
            } else {
                // Outside a joined session no audio reader is passed, and screenAudio below is
                // false for the same reason.
                null
            },
            onAudioChange = { value, save ->
                viewModel.updateListenerAudio(person.userId, value, save)
            },
            screenAudio = joined &&
                state.screenAudioUsers.contains(person.userId),
            onOpenVideo = onOpenVideo,
            moderation = moderation?.let { mod -> @Composable { dismiss: () -> Unit -> mod(person, dismiss) } },
        )
    }

    // The callback re-checks RECORD_AUDIO itself instead of reading the result map, so refusing
    // only the notification permission still lets the join go ahead.
    val requestPermissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        val microphone = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        permissionDenied = !microphone
        // withStarted defers the join until the lifecycle is at least STARTED, because the result
        // can arrive while the activity is still resuming.
        if (microphone) scope.launch { lifecycle.withStarted { viewModel.join(chatId, channel) } }
    }
    val requestProjection = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val key = projectionKey
        // The saved key is passed even when null; data is forwarded only for RESULT_OK, so a
        // cancelled consent reaches the view model as null data.
        viewModel.projectionResult(
            key,
            if (result.resultCode == Activity.RESULT_OK) result.data else null,
        )
        // Cleared after reporting so the next screen-share attempt starts with no leftover key.
        projectionKey = null
    }
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Like the join path, the camera toggle waits for STARTED after the permission dialog
            // closes.
            scope.launch { lifecycle.withStarted { viewModel.toggleCamera() } }
        } else {
            // Camera refusal reuses the same permissionDenied flag, so it shows the same voice
            // permission error text.
            permissionDenied = true
        }
    }
    VoicePanelContent(
        channel = channel,
        members = members,
        state = state,
        actions = VoicePanelActions(
            join = {
                val missing = buildList {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        add(Manifest.permission.RECORD_AUDIO)
                    }
                    // POST_NOTIFICATIONS — runtime-разрешение с API 33. Спрашиваем
                    // заодно с микрофоном; отказ не мешает войти.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                permissionDenied = false
                if (missing.isEmpty()) {
                    viewModel.join(chatId, channel)
                } else {
                    requestPermissions.launch(missing.toTypedArray())
                }
            },
            mute = viewModel::toggleMute,
            deafen = viewModel::toggleDeafen,
            leave = { viewModel.leave() },
            screenShare = {
                if (state.screenSharing) {
                    viewModel.stopScreenShare()
                } else {
                    // A null key means no capture intent is launched at all, and nothing is
                    // reported back from here.
                    val key = viewModel.projectionKey()
                    projectionKey = key
                    if (key != null) {
                        // If getting the service or launching the intent throws, failure is
                        // reported with null data and the key is cleared, the same outcome as a
                        // cancelled consent.
                        try {
                            val projectionManager =
                                context.getSystemService(MediaProjectionManager::class.java)
                            requestProjection.launch(projectionManager.createScreenCaptureIntent())
                        } catch (_: Exception) {
                            viewModel.projectionResult(key, null)
                            projectionKey = null
                        }
                    }
                }
            },
            startWatch = viewModel::startWatch,
            toggleWatching = viewModel::toggleWatching,
            camera = {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
                if (hasPermission) {
                    viewModel.toggleCamera()
                } else {
                    requestCameraPermission.launch(Manifest.permission.CAMERA)
                }
            },
            watchPlayback = viewModel::toggleWatchPlayback,
            seekWatch = { delta ->
                viewModel.seekWatch((viewModel.watchPlayer?.currentPosition ?: 0L) + delta)
            },
            stopWatch = viewModel::stopWatch,
            openMusic = viewModel::loadMusic,
            chooseMusic = viewModel::chooseMusic,
            toggleListening = viewModel::toggleListening,
            musicPlayback = viewModel::toggleMusicPlayback,
            musicNext = viewModel::musicNext,
            musicQueue = viewModel::musicQueue,
            musicReview = viewModel::musicReview,
            stopMusic = viewModel::stopMusic,
        ),
        modifier = modifier,
        watchPlayer = viewModel.watchPlayer,
        screenContent = {
            if (eglContext != null) {
                // The local camera preview, if any, is drawn first at a fixed 220 dp height, above
                // remote videos.
                state.localVideo?.let {
                    // Keying on the track and context makes a new track or context create a new
                    // renderer instead of keeping the one built by the old factory call.
                    key(it, eglContext) {
                        VoiceVideo(it, eglContext, Modifier.fillMaxWidth().height(220.dp))
                    }
                }
                videoPeers.forEach { peer ->
                    key(peer, eglContext) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The participant lookup here finds an entry because videoPeers keeps
                            // only userIds present in screenParticipants.
                            Text(
                                text = screenParticipants.getValue(peer.userId).bestName,
                                modifier = Modifier.weight(1f),
                                color = colors.foreground,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // Stores the whole peer; the derived expanded value then shows it full
                            // screen only if it is still shown and rendering is possible.
                            IconButton(onClick = { expandedPeer = peer }) {
                                Icon(Icons.Outlined.Fullscreen, contentDescription = null)
                            }
                        }
                        // Развёрнутое видео показано в [VoiceFullscreen]; на его месте
                        // остаётся пустое место той же высоты, чтобы строки не прыгали.
                        val videoModifier = Modifier.fillMaxWidth().height(220.dp)
                            .testTag("voice-screen-viewer")
                        // Because the expanded tile renders as a spacer, that track gets a
                        // renderer only in the full-screen dialog and not in the list as well.
                        if (peer != expanded) {
                            VoiceVideo(
                                track = peer.track,
                                eglContext = eglContext,
                                modifier = videoModifier,
                            )
                        } else {
                            Spacer(videoModifier)
                        }
                    }
                }
            }
        },
        statusContent = {
            if (permissionDenied) {
                // Shown after a refusal of the microphone or camera permission, until the next
                // join attempt or a channel change resets the flag.
                Text(
                    stringResource(R.string.voice_permission_error),
                    color = colors.danger,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Без POST_NOTIFICATIONS уведомление активного голоса не показывается,
            // поэтому пользователю сообщаем об этом здесь.
            if (isActive &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Text(
                    stringResource(R.string.voice_notification_permission),
                    color = colors.mutedForeground,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val displayedError = if (isActive || !state.joined) state.error else null
            displayedError?.let {
                // The error shows when this channel is active or when no session is joined at all.
                // Example: joined on channel B while viewing A gives isActive false and joined
                // true, so B's error is hidden here.
                Text(voiceError(it), color = colors.danger, style = MaterialTheme.typography.bodySmall)
            }
        },
        participantAction = { participant ->
            // The local user gets no menu; a video that can be shown gets an expand entry.
            VoicePanelPerson(
                person = participant,
                selfId = selfId,
                state = state,
                shownVideos = videoPeers,
                eglContext = eglContext,
                onExpandedVideoChange = { expandedPeer = it },
                participantMenu = { person, onOpenVideo -> participantMenu(person, onOpenVideo) },
            )
        },
        routeControl = {
            CommunicationRouteButton(
                viewModel.routing,
                RouteOwner.Channel,
            )
        },
    )
    // Rendered after the panel content, so the dialog opens over it and is removed once expanded
    // becomes null.
    if (expanded != null && eglContext != null) {
        key(expanded, eglContext) {
            // As in the list, the lookup finds an entry because expanded is always one of
            // videoPeers.
            val person = screenParticipants.getValue(expanded.userId)
            // Closing clears expandedPeer, and the derived expanded value then removes this dialog
            // on the next recomposition.
            VoiceFullscreen(
                name = person.bestName,
                onClose = { expandedPeer = null },
                participantMenu = { participantMenu(person) },
            ) { modifier -> VoiceVideo(expanded.track, eglContext, modifier) }
        }
    }
}

/**
 * Полноэкранный показ одного видео в отдельном Dialog-окне: заголовок
 * (имя + закрыть), само видео и меню участника.
 *
 * @param content получает [Modifier] для области видео.
 */
@Composable
fun VoiceFullscreen(
    name: String,
    onClose: () -> Unit,
    participantMenu: @Composable () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // Platform default width is turned off and decorFitsSystemWindows is false, so the black
    // surface covers the whole window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
            contentColor = Color.White,
        ) {
            // safeDrawingPadding keeps the header and menu clear of the system bars and cutouts
            // that the full-window dialog would otherwise sit under.
            Column(
                modifier = Modifier.fillMaxSize().safeDrawingPadding(),
                verticalArrangement = Arrangement.Center,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        name,
                        modifier = Modifier.weight(1f).padding(start = 12.dp),
                        color = Color.White,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    IconButton(onClick = onClose) {
                        Icon(Icons.Outlined.Close, contentDescription = null)
                    }
                }
                // weight(1f) gives the video all the height left between the header row and the
                // participant menu.
                content(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp))
                // The menu sits below the video, so it stays reachable without leaving full
                // screen.
                participantMenu()
            }
        }
    }
}

/**
 * The renderer is built once per composition instance, using the shared EGL context, and receives
 * frames as a sink of the track. On release the sink is removed before the renderer is released,
 * so no frames are delivered to a released renderer. A failed removal is ignored by runCatching,
 * so the renderer is still released.
 */
@Composable
private fun VoiceVideo(track: VideoTrack, eglContext: EglBase.Context, modifier: Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            SurfaceViewRenderer(context).apply {
                // Null means no renderer event callbacks are registered.
                init(eglContext, null)
                // Aspect-fit keeps the whole frame visible and letterboxes it inside the 220 dp or
                // full-screen area.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                setEnableHardwareScaler(true)
                // Attaching the sink last means frames arrive only after init and scaling setup
                // are done.
                track.addSink(this)
            }
        },
        onRelease = { renderer ->
            runCatching { track.removeSink(renderer) }
            renderer.release()
        },
    )
}

/**
 * Each known marker maps to one string resource; an unknown marker falls back to the generic join
 * error, and the call-active marker reuses the call screen's string.
 */
@Composable
private fun voiceError(error: String): String {
    // Текст ошибки VoiceViewModel — маркер ресурса, локализуем здесь.
    return when (error) {
        "@voice-join" -> R.string.voice_join_error
        "@voice-role" -> R.string.voice_role_error
        "@voice-background" -> R.string.voice_background_error
        "@voice-disconnected" -> R.string.voice_disconnected_error
        "@voice-media" -> R.string.voice_media_error
        "@voice-audio-focus" -> R.string.voice_focus_error
        "@voice-replaced" -> R.string.voice_replaced_error
        "@voice-force-mute" -> R.string.voice_force_mute_error
        "@voice-shared" -> R.string.voice_shared_error
        "@voice-kicked" -> R.string.voice_kicked_error
        "@voice-projection" -> R.string.voice_projection_error
        "@voice-call-active" -> R.string.call_active
        else -> R.string.voice_join_error
    }.let { stringResource(it) }
}
