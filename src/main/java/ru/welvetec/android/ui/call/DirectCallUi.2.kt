package ru.welvetec.android.ui.call

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.StopScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import ru.welvetec.android.BuildConfig
import ru.welvetec.android.R
import ru.welvetec.android.ui.voice.ParticipantMenu
import ru.welvetec.android.ui.voice.VoiceFullscreen
import ru.welvetec.android.ui.voice.VoiceMediaTile
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.model.User

/**
 * Returns call actions that first queue a permission request. The action runs later from the
 * effect below, not from the click.
 */
@Composable
fun rememberCallActions(
    model: DirectCallViewModel,
    accountId: String?,
): CallActions {
    val call = model.call
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val askedForNotifications = rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Runs whatever the user chose. Copying yields a new object, which changes the effect key,
        // and the effect then rechecks the grants itself.
        model.pending?.let { model.pending = it.copy(waitingForPermission = false) }
    }
    val pending = model.pending
    LaunchedEffect(lifecycle, pending) {
        val request = pending ?: return@LaunchedEffect
        // While the system dialog is open nothing runs; the launcher callback clears this flag.
        if (request.waitingForPermission) return@LaunchedEffect
        // The permission result can arrive before the activity is resumed. The action waits until
        // it is, and is cancelled if the effect restarts first.
        lifecycle.withResumed {
            // Reference check: the request may have been replaced or cleared while waiting for
            // resume. Only the exact object this effect captured may run; a copied request is a
            // new object and runs through its own effect.
            if (model.pending !== request) return@withResumed
            // Cleared before anything runs, so each request is acted on at most once, even when
            // the call rejects it below.
            model.pending = null
            // The account, its generation or the call key may have changed while the permission
            // dialog was open. A stale action is dropped silently rather than started on the wrong
            // call.
            if (!call.acceptsAction(request.account, request.accountEpoch, request.operation)) {
                return@withResumed
            }
            // Only the media permissions are rechecked here. A denied POST_NOTIFICATIONS never
            // blocks the call.
            if (request.mediaPermissions.all { permission ->
                    ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED
                }
            ) {
                request.action()
            } else {
                call.permissionDenied()
            }
        }
    }

    // Stores the action as pending; it runs once the app is resumed and the media permissions are granted.
    fun request(video: Boolean, action: () -> Unit) {
        // Only one request can wait at a time, so further taps are ignored until it settles.
        // Without an account nothing is queued.
        if (accountId == null || model.pending != null) return
        val mediaPermissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        val permissions = buildList {
            addAll(mediaPermissions)
            // POST_NOTIFICATIONS exists only from API 33. It is asked at most once, and
            // rememberSaveable keeps that across recreation.
            if (Build.VERSION.SDK_INT >= 33 && !askedForNotifications.value) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        val missing = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        // Stored before launching, so the launcher callback always finds it. When nothing is
        // missing, waitingForPermission is false and the effect runs the action on the next
        // resume.
        model.pending = CallPermissionRequest(
            account = accountId,
            accountEpoch = call.accountGeneration,
            operation = call.key,
            mediaPermissions = mediaPermissions,
            waitingForPermission = missing.isNotEmpty(),
            action = action,
        )
        if (missing.isNotEmpty()) {
            try {
                launcher.launch(missing.toTypedArray())
                // Marked only after a successful launch, so a failed launch lets the next request
                // ask again.
                if (missing.contains(Manifest.permission.POST_NOTIFICATIONS)) {
                    askedForNotifications.value = true
                }
            } catch (_: IllegalStateException) {
                model.pending = null
                call.permissionDenied()
            }
        }
    }
    return CallActions(
        onCall = { chat: String, peer: User, video: Boolean ->
            request(video) {
                call.start(chat, CallPeer(peer.id, peer.bestName, peer.avatarUrl), video)
            }
        },
        onAnswer = { video: Boolean -> request(video, call::accept) },
    )
}

/**
 * Full-screen call overlay with a minimized pill, per-phase controls and a fullscreen view of the
 * remote share.
 */
@Composable
fun DirectCallOverlay(
    state: DirectCallUi,
    call: DirectCallSession,
    answer: () -> Unit,
    notificationOpen: Long,
    onOpenProfile: (String) -> Unit,
) {
    val operation = call.key
    // Keyed by the call key, so a new call starts un-minimized with no share expanded.
    var minimized by remember(operation) { mutableStateOf(false) }
    var expandedRemoteShareId by remember(operation) { mutableStateOf<String?>(null) }
    // Saveable and keyed by the call, so the share id survives activity recreation while the
    // projection consent screen is open.
    var frameConsent by rememberSaveable(operation) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val projectionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val shareId = frameConsent ?: return@rememberLauncherForActivityResult
        frameConsent = null
        call.projectionResult(
            operation,
            shareId,
            result.data.takeIf { result.resultCode == Activity.RESULT_OK },
        )
    }
    val video = state.remoteShareVideo
    val share = state.remoteShare
    val egl = state.eglContext
    // Fullscreen shows only when the expanded id matches the current share and both the track and
    // EGL context exist.
    val sharedVideoVisible = expandedRemoteShareId != null &&
        expandedRemoteShareId == share?.id &&
        video != null &&
        egl != null
    // When the remote share changes or ends, any fullscreen view of the old share is closed.
    LaunchedEffect(share?.id) {
        if (expandedRemoteShareId != share?.id) expandedRemoteShareId = null
    }
    // Any positive value restores the overlay; zero leaves it as is. The effect reruns only when
    // the value changes.
    LaunchedEffect(notificationOpen) {
        if (notificationOpen > 0) minimized = false
    }
    // An incoming call can never be minimized, so answer and decline stay reachable.
    if (minimized && state.phase != CallPhase.Incoming) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
            FilledTonalButton(onClick = { minimized = false }, shape = WelveTecShapes.surface) {
                minimizeButtonLabel()
            }
        }
        return
    }
    if (share != null && video != null && egl != null) {
        // Watches the remote share only while the screen is at least STARTED. It stops on stop,
        // resumes on start, and restarts when the call or share changes.
        LaunchedEffect(operation, share, lifecycle) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                call.watchRemoteShare(operation, share)
            }
        }
    }
    // A blank peer name falls back to the generic label.
    val peerName = state.peer.name.takeIf { it.isNotBlank() } ?: stringResource(R.string.call_peer)
    // Closes fullscreen and minimizes the overlay so the profile screen is not hidden behind it.
    val openProfile = {
        expandedRemoteShareId = null
        minimized = true
        onOpenProfile(state.peer.id)
    }
    val minimize: () -> Unit = {
        if (state.phase != CallPhase.Incoming) minimized = true
    }
    // Back minimizes instead of ending the call, and taps outside are ignored.
    Dialog(
        onDismissRequest = minimize,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(WelveTecThemeTokens.colors.canvas)
                .safeDrawingPadding()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(peerName, color = WelveTecThemeTokens.colors.foreground, style = WelveTecThemeTokens.typography.title)
            state.participants?.forEachIndexed { index, participantVideo ->
                VoiceMediaTile(
                    modifier = Modifier.padding(top = 12.dp),
                    video = participantVideo.takeIf { shared ->
                        expandedRemoteShareId == null || !shared.isRemoteShare
                    },
                    eglContext = egl,
                    initials = if (index == 0) peerName else stringResource(R.string.call_peer),
                    mirror = participantVideo?.isRemoteShare == true,
                    onClick = if (participantVideo?.isRemoteShare == true) {
                        { expandedRemoteShareId = participantVideo.id }
                    } else {
                        null
                    },
                )
            }
            Text(
                when (state.phase) {
                    CallPhase.Calling -> stringResource(R.string.call_status_calling)
                    CallPhase.Connecting -> stringResource(R.string.call_status_connecting)
                    CallPhase.Connected -> stringResource(R.string.call_status_encrypted)
                    CallPhase.Reconnecting -> stringResource(R.string.call_status_reconnecting)
                    CallPhase.Incoming -> stringResource(R.string.call_status_incoming)
                    else -> ""
                },
                modifier = Modifier.padding(top = 12.dp),
                color = WelveTecThemeTokens.colors.mutedForeground,
                style = WelveTecThemeTokens.typography.meta,
                fontWeight = FontWeight.Medium,
            )
            Row(
                Modifier.padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (state.phase) {
                    CallPhase.Incoming -> {
                        CallButton(
                            Icons.Filled.CallEnd,
                            stringResource(R.string.call_decline),
                            { call.decline() },
                            fill = WelveTecThemeTokens.colors.danger,
                            content = WelveTecThemeTokens.colors.dangerContent,
                        )
                        CallButton(Icons.Filled.Call, stringResource(R.string.call_answer), answer)
                    }
                    CallPhase.Calling -> if (state.canUpgrade) {
                        CallButton(Icons.Filled.Phone, stringResource(R.string.call_upgrade_audio), { call.upgradeToAudio() })
                        CallButton(Icons.Filled.Videocam, stringResource(R.string.call_upgrade_video), { call.upgradeToVideo(context) })
                    }
                    CallPhase.Connecting, CallPhase.Connected, CallPhase.Reconnecting -> {
                        CallButton(
                            Icons.Filled.CallEnd,
                            stringResource(R.string.call_hangup),
                            { call.hangup() },
                            fill = WelveTecThemeTokens.colors.danger,
                            content = WelveTecThemeTokens.colors.dangerContent,
                        )
                        CallButton(
                            if (state.muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                            if (state.muted) stringResource(R.string.call_unmute) else stringResource(R.string.call_mute),
                            call::toggleMute,
                            selected = state.muted,
                        )
                        CallButton(
                            Icons.Filled.Phone,
                            stringResource(R.string.call_downgrade_audio),
                            call::downgradeToAudio,
                        )
                        CallButton(
                            if (state.cameraEnabled) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                            if (state.cameraEnabled) stringResource(R.string.call_camera_off) else stringResource(R.string.call_camera_on),
                            { call.setCamera(!state.cameraEnabled, context) },
                            selected = state.cameraEnabled,
                        )
                        CallButton(
                            if (state.sharing) Icons.Filled.StopScreenShare else Icons.Filled.ScreenShare,
                            if (state.sharing) stringResource(R.string.call_share_stop) else stringResource(R.string.call_share_start),
                            call::toggleScreenShare,
                            selected = state.sharing,
                            fill = if (state.sharing) WelveTecThemeTokens.colors.danger else null,
                            content = if (state.sharing) WelveTecThemeTokens.colors.dangerContent else null,
                        )
                        if (BuildConfig.DEBUG) {
                            CallButton(
                                if (state.shareDebugStats) Icons.Filled.Analytics else Icons.Outlined.Analytics,
                                stringResource(R.string.call_share_stats),
                                call::toggleShareDebugStats,
                                selected = state.shareDebugStats,
                            )
                        }
                        CallButton(
                            if (state.speaker) Icons.Filled.VolumeDown else Icons.Filled.VolumeUp,
                            if (state.speaker) stringResource(R.string.call_speaker_off) else stringResource(R.string.call_speaker_on),
                            call::toggleSpeaker,
                            selected = state.speaker,
                        )
                    }
                    else -> {}
                }
            }
            // A participant reports a share, but there is no share or track to show.
            if (share == null && video == null && state.participants?.any(DirectCallMedia::isRemoteShare) == true) {
                Text(
                    stringResource(R.string.call_share_unsupported),
                    modifier = Modifier.padding(top = 12.dp),
                    color = WelveTecThemeTokens.colors.warning,
                    style = WelveTecThemeTokens.typography.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (state.directedMediaRecovery == DirectedMediaRecovery.Required) {
                Text(
                    stringResource(R.string.call_directed_media_recovery_required),
                    modifier = Modifier.padding(top = 12.dp),
                    color = WelveTecThemeTokens.colors.danger,
                    style = WelveTecThemeTokens.typography.caption,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (state.localShareFrameDelivered) {
                Text(
                    stringResource(R.string.call_share_view_preview),
                    Modifier.padding(top = 8.dp, start = 16.dp, end = 16.dp),
                    color = WelveTecThemeTokens.colors.mutedForeground,
                    style = WelveTecThemeTokens.typography.caption,
                )
            }
            if (state.localShareFrameRequired) {
                Text(
                    stringResource(if (state.sharing) R.string.call_share_frame_interrupted else R.string.call_share_frame_retry),
                    Modifier.padding(top = 8.dp, start = 16.dp, end = 16.dp),
                    color = WelveTecThemeTokens.colors.warning,
                    style = WelveTecThemeTokens.typography.caption,
                )
            }
            if (BuildConfig.DEBUG && state.shareDebugStats) {
                Text(
                    text = call.shareDiagnostics(),
                    modifier = Modifier.padding(top = 12.dp, start = 16.dp, end = 16.dp),
                    color = WelveTecThemeTokens.colors.mutedForeground,
                    style = WelveTecThemeTokens.typography.caption,
                )
            }
        }
    }
    if (sharedVideoVisible && video != null && egl != null) {
        VoiceFullscreen(
            title = peerName,
            onBack = { expandedRemoteShareId = null },
            action = {
                ParticipantMenu(
                    label = peerName,
                    onOpenProfile = openProfile,
                    onResetVolume = call::resetUserVolumeGain,
                    onSetVolume = call::setUserVolumeGain,
                    screenAudio = state.screenAudio,
                )
            },
        ) { modifier ->
            CallVideo(video, egl, modifier, mirror = false)
        }
    }
}

/**
 * Round action button. fill and content, when given, override the selected and unselected colours.
 */
@Composable
private fun CallButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    selected: Boolean = false,
    fill: Color? = null,
    content: Color? = null,
) {
    val colors = WelveTecThemeTokens.colors
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(fill ?: if (selected) colors.brandContainer else colors.muted),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            tint = content ?: if (selected) colors.brandContent else colors.foreground,
        )
    }
}

@Composable
internal fun CallVideo(
    source: VideoTrack,
    eglContext: EglBase.Context,
    modifier: Modifier,
    mirror: Boolean,
) {
    // The renderer is built once per node and initialised with the EGL context only in the
    // factory. Keying on both forces a fresh renderer when either changes.
    key(source, eglContext) {
        AndroidView(
            factory = { context ->
                SurfaceViewRenderer(context).apply {
                    init(eglContext, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    setMirror(mirror)
                    // Mirrored renderers are also raised to the media-overlay layer above other
                    // video surfaces.
                    if (mirror) setZOrderMediaOverlay(true)
                    setEnableHardwareScaler(true)
                    source.addSink(this)
                }
            },
            modifier = modifier,
            onRelease = { renderer ->
                runCatching { source.removeSink(renderer) }
                renderer.release()
            },
        )
    }
}
