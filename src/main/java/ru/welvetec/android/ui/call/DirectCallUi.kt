/*
 * Holds the view state of a direct call and the Compose UI that drives it. Starting or answering a
 * call goes through rememberCallActions, which stores the action as the model's pending request. A
 * lifecycle-bound effect runs that request once permission prompts return and the screen is
 * resumed. DirectCallOverlay shows the call in a dialog that can collapse to a pill, forwards
 * screen-capture consent results to the session, and can open the peer's shared screen fullscreen.
 * CallVideo renders any VideoTrack by attaching a SurfaceViewRenderer as a sink for as long as the
 * view exists.
 */
package ru.welvetec.android.ui.call

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import ru.welvetec.android.R
import ru.welvetec.android.ui.voice.ParticipantMenu
import ru.welvetec.android.ui.voice.VoiceFullscreen
import ru.welvetec.core.designsystem.theme.WelveTecShapes
import ru.welvetec.core.model.User

/** Immutable view state of a direct call. */
data class DirectCallUi(
    val chatId: String,
    val peer: CallPeer,
    val video: Boolean,
    val phase: CallPhase,
    val muted: Boolean = false,
    val camera: Boolean = false,
    val remoteMuted: Boolean = false,
    val remoteVideo: VideoTrack? = null,
    val remoteShare: CallScreenSource? = null,
    val remoteShareVideo: VideoTrack? = null,
    val localShareId: String? = null,
    val sharePending: Boolean = false,
    val screenAudio: Boolean = false,
    val localVideo: VideoTrack? = null,
    val eglContext: EglBase.Context? = null,
)

/**
 * Builds the start and answer callbacks for the call. Each callback only records a request in
 * model.pending. The LaunchedEffect below executes that request, so the action never runs directly
 * from the click.
 */
@Composable
fun rememberCallActions(
    model: DirectCallViewModel,
    accountId: String?,
): CallActions {
    val call = model.call
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    /**
     * Saved across recreation so the notification permission is added to at most one prompt while
     * this saved state lives.
     */
    val askedForNotifications = rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Clears the waiting flag whatever the user chose, because the effect re-checks the media
        // permissions itself. The copy is a new object, so the effect keyed on pending restarts.
        model.pending?.let { model.pending = it.copy(waitingForPermission = false) }
    }
    val pending = model.pending
    LaunchedEffect(lifecycle, pending) {
        val request = pending ?: return@LaunchedEffect
        // While the system prompt is open the request stays parked. The launcher callback above
        // releases it.
        if (request.waitingForPermission) return@LaunchedEffect
        lifecycle.withResumed {
            // Identity check: if the request was replaced or cleared while waiting for resume,
            // this run is stale and does nothing.
            if (model.pending !== request) return@withResumed
            // Cleared before the action runs, so a request executes at most once and a new one can
            // be queued.
            model.pending = null
            // Drops the request silently when the session rejects the account, account generation
            // and call key captured when it was made.
            if (!call.acceptsAction(request.account, request.accountEpoch, request.operation)) {
                return@withResumed
            }
            // Only the media permissions decide the outcome, so a declined notification prompt
            // never blocks the call. For example, a video request with audio granted but camera
            // denied ends in permissionDenied.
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
        // Taps without an account or while another request is pending are ignored, so duplicate
        // taps queue nothing.
        if (accountId == null || model.pending != null) return
        val mediaPermissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        val permissions = buildList {
            addAll(mediaPermissions)
            // POST_NOTIFICATIONS is a runtime permission only from API 33.
            if (Build.VERSION.SDK_INT >= 33 && !askedForNotifications.value) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        val missing = permissions.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) !=
                PackageManager.PERMISSION_GRANTED
        }
        // Stored before any prompt is launched. When nothing is missing, waitingForPermission is
        // false and the effect runs the action at the next resumed state.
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
                // If launch throws IllegalStateException, the catch below clears the pending
                // request and reports a denial instead of leaving it stuck.
                launcher.launch(missing.toTypedArray())
                // Set only after a successful launch, so a failed launch lets a later request ask
                // again.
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
        start = { chat: String, peer: User, video: Boolean ->
            request(video) {
                // The User is reduced to a CallPeer of id, best name and avatar before the session
                // starts.
                call.start(chat, CallPeer(peer.id, peer.bestName, peer.avatarUrl), video)
            }
        },
        answer = { video: Boolean -> request(video, call::accept) },
    )
}

/**
 * Draws the active call, shown as a collapsed pill or a full dialog, plus an optional fullscreen
 * view of the peer's shared screen.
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
    // Keyed on the call key, so a new call starts expanded with no share opened.
    val minimized = remember(operation) { mutableStateOf(false) }
    val expandedRemoteShareId = remember(operation) { mutableStateOf<String?>(null) }
    // Saveable so the share id awaiting screen-capture consent survives recreation while the
    // system consent screen is shown.
    val consentRequest = rememberSaveable(operation) { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val projectionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val shareId = consentRequest.value ?: return@rememberLauncherForActivityResult
        consentRequest.value = null
        call.projectionResult(
            operation,
            shareId,
            result.data.takeIf { result.resultCode == Activity.RESULT_OK },
        )
    }
    val video = state.remoteShareVideo
    val share = state.remoteShare
    val egl = state.eglContext
    // Fullscreen needs the expanded id to equal the current share's id and both a track and an EGL
    // context to render with.
    val sharedVideoVisible = expandedRemoteShareId.value != null &&
        expandedRemoteShareId.value == share?.id &&
        video != null &&
        egl != null
    // When the remote share changes or ends, an expansion that belonged to the old share is
    // closed.
    LaunchedEffect(share?.id) {
        if (expandedRemoteShareId.value != share?.id) expandedRemoteShareId.value = null
    }
    LaunchedEffect(notificationOpen) {
        // Each new positive value reopens a minimized call. Repeating the same value does not
        // re-trigger the effect.
        if (notificationOpen > 0) minimized.value = false
    }
    // An incoming call is never shown minimized, so the answer controls stay visible.
    if (minimized.value && state.phase != CallPhase.Incoming) {
        Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
            FilledTonalButton(onClick = { minimized.value = false }, shape = WelveTecShapes.surface) {
                minimizeButtonLabel()
            }
        }
        return
    }
    if (share != null && video != null && egl != null) {
        LaunchedEffect(operation, share, lifecycle) {
            // Watching runs only while the screen is at least STARTED; repeatOnLifecycle cancels
            // it when stopped and restarts it on return.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                call.watchRemoteShare(operation, share)
            }
        }
    }
    val peerName = state.peer.name.takeIf { it.isNotBlank() } ?: stringResource(R.string.call_peer)
    // Closes fullscreen and minimizes the call so the profile screen opened by onOpenProfile is
    // visible.
    val openProfile = {
        expandedRemoteShareId.value = null
        minimized.value = true
        onOpenProfile(state.peer.id)
    }
    // Back or dismiss minimizes instead of closing. During an incoming call it does nothing.
    val minimize: () -> Unit = {
        if (state.phase != CallPhase.Incoming) minimized.value = true
    }
    Dialog(
        onDismissRequest = minimize,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        DirectCallOverlayContent(
            state,
            peerName,
            share,
            video,
            call,
            consentRequest,
            projectionRequest,
            context,
            operation,
            minimized,
            openProfile,
            egl,
            expandedRemoteShareId,
            sharedVideoVisible,
            answer,
        )
    }
    // Composed after the dialog and only while sharedVideoVisible holds, closing through
    // expandedRemoteShareId.
    if (sharedVideoVisible && video != null && egl != null) {
        VoiceFullscreen(
            name = peerName,
            onClose = { expandedRemoteShareId.value = null },
            participantMenu = {
                ParticipantMenu(
                    name = peerName,
                    onProfile = openProfile,
                    readAudio = call::listenerAudio,
                    onAudioChange = call::updateListenerAudio,
                    screenAudio = state.screenAudio,
                )
            },
        ) { modifier ->
            CallVideo(video, egl, modifier, mirror = false)
        }
    }
}

/** The label of the pill that brings a minimized call back. */
@Composable
private fun minimizeButtonLabel() {
    Text(stringResource(R.string.call_active))
}

@Composable
internal fun CallVideo(
    source: VideoTrack,
    eglContext: EglBase.Context,
    modifier: Modifier,
    mirror: Boolean,
) {
    // Keyed so a change of track or EGL context builds a new renderer. onRelease detaches and
    // releases the old one.
    key(source, eglContext) {
        AndroidView(
            factory = { context ->
                SurfaceViewRenderer(context).apply {
                    // The renderer is initialised with the EGL context before it is added as a
                    // sink of the track.
                    init(eglContext, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    setMirror(mirror)
                    // Mirrored renderers get media-overlay z-order so that surface draws above
                    // another SurfaceView.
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
