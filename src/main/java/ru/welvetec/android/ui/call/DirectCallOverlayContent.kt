/*
 * Draws the full-screen direct call overlay: a top bar, a media area, the peer name and phase
 * text, a screen-share button and a row of call controls. DirectCallOverlayContent puts a
 * background Surface around DirectCallOverlayBody, passes its parameters through with
 * state.remoteVideo added, and invokes the body at once. The body reads the DirectCallUi snapshot
 * to decide what to show. It sends each user action either to DirectCallSession or to MutableState
 * holders the caller owns: minimized, expandedShare and consentRequest. Starting a share follows a
 * fixed order: the session gives an id, the id goes into consentRequest, and then the system
 * capture-consent screen is launched.
 */
package ru.welvetec.android.ui.call

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.webrtc.EglBase
import org.webrtc.VideoTrack
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.Avatar
import ru.welvetec.android.ui.voice.ParticipantMenu
import ru.welvetec.core.designsystem.theme.WelveTecShapes

/**
 * The arguments go to DirectCallOverlayBody by position, so their order must match its
 * constructor. consentRequest and expandedShare are both MutableState<String?>, so swapping them
 * would still compile but would send each write to the wrong holder.
 */
@Composable
internal fun DirectCallOverlayContent(
    state: DirectCallUi,
    name: String,
    remoteShare: CallScreenSource?,
    shareTrack: VideoTrack?,
    call: DirectCallSession,
    consentRequest: MutableState<String?>,
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    operation: Long,
    minimized: MutableState<Boolean>,
    onOpenProfile: () -> Unit,
    eglContext: EglBase.Context?,
    expandedShare: MutableState<String?>,
    shareVisible: Boolean,
    onAnswer: () -> Unit,
) {
val video = state.remoteVideo
Surface(
    Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
) {
   // The trailing () calls the composable invoke operator, so a new body object is built and
   // composed on every recomposition of this wrapper.
   DirectCallOverlayBody(
    state,
    name,
    remoteShare,
    shareTrack,
    call,
    consentRequest,
    projectionLauncher,
    context,
    operation,
    minimized,
    onOpenProfile,
    eglContext,
    expandedShare,
    shareVisible,
    video,
    onAnswer,
)()
}
}

/**
 * Stores every input as a field so that invoke needs no parameters. When viewing is true, the
 * shared screen is not rendered inline (see the share branch below).
 */
private class DirectCallOverlayBody(
    private val state: DirectCallUi,
    private val name: String,
    private val remoteShare: CallScreenSource?,
    private val shareVideo: VideoTrack?,
    private val call: DirectCallSession,
    private val consentRequest: MutableState<String?>,
    private val projection: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val operation: Long,
    private val minimized: MutableState<Boolean>,
    private val profile: () -> Unit,
    private val egl: EglBase.Context?,
    private val expandedShare: MutableState<String?>,
    private val viewing: Boolean,
    private val video: VideoTrack?,
    private val answer: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The top bar is left out while the call is Incoming, so minimize and the participant
            // menu appear only in the other phases.
            if (state.phase != CallPhase.Incoming) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    // This only sets the flag; whatever the caller does with minimized happens
                    // outside this code.
                    IconButton({ minimized.value = true }) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_mw_chevron_down), stringResource(R.string.call_minimize))
                    }
                    // key(operation) gives the menu a new composition identity when operation
                    // changes, so any state the menu remembers starts fresh for each operation.
                    key(operation) {
                        // The last argument is an expand callback. It is passed only when
                        // shareVideo, remoteShare and egl are all non-null, which is the same test
                        // the media area uses; otherwise it is null.
                        ParticipantMenu(
                            name, profile, Modifier,
                            call::listenerAudio, call::updateListenerAudio,
                            state.screenAudio,
                            if (shareVideo != null && remoteShare != null && egl != null) ({ expandedShare.value = remoteShare.id }) else null,
                        )
                    }
                }
            }
            // weight(1f) gives the media box all the height the fixed-size text and buttons below
            // leave free.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Branches are checked in order: a complete remote share wins over remote camera
                // video, and the avatar appears only when neither can be drawn, including whenever
                // egl is null.
                when {
                    shareVideo != null && remoteShare != null && egl != null -> {
                        // With viewing true, only the expand button is drawn here and the share
                        // track gets no inline renderer.
                        if (!viewing) {
                            CallVideo(shareVideo, egl, Modifier.fillMaxSize(), false)
                        }
                        FilledTonalIconButton(
                            { expandedShare.value = remoteShare.id },
                            Modifier.align(Alignment.TopEnd).padding(6.dp),
                        ) { Icon(ImageVector.vectorResource(R.drawable.ic_mw_maximize), stringResource(R.string.voice_video_expand)) }
                    }
                    // The remote camera is reached only when the share branch failed, for example
                    // when remoteShare is set but its track has not arrived yet.
                    video != null && egl != null -> CallVideo(video, egl, Modifier.fillMaxSize(), false)
                    else -> Avatar(state.peer.id, name, Modifier, state.peer.avatar, 108.dp)
                }
                // The local preview sits in the bottom-end corner at 96×132 dp. It is shown only
                // while no remote share track exists, the camera is on, and egl is available. It
                // is the only CallVideo here whose last argument is true.
                if (shareVideo == null && state.camera && egl != null) {
                    state.localVideo?.let { preview ->
                        CallVideo(
                            preview, egl,
                            Modifier.align(Alignment.BottomEnd).size(96.dp, 132.dp),
                            true,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(name, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            // Exactly one of the five phases picks the status text. Incoming changes its wording
            // when state.video is set, and Connected shows the muted text when the peer is muted.
            val phase = when (state.phase) {
                CallPhase.Incoming ->
                    stringResource(
                        if (state.video) R.string.call_incoming_video
                        else R.string.call_incoming,
                    )
                CallPhase.Preparing -> stringResource(R.string.call_preparing)
                CallPhase.Dialing -> stringResource(R.string.call_dialing)
                CallPhase.Connecting -> stringResource(R.string.call_connecting)
                CallPhase.Connected -> stringResource(
                    if (state.remoteMuted) R.string.call_peer_muted
                    else R.string.call_active,
                )
            }
            Text(phase, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // While remoteShare is known but shareVideo is still null, a waiting line is shown
            // instead of the sharing line.
            if (remoteShare != null) {
                Text(
                    stringResource(
                        if (shareVideo != null) R.string.voice_screen_sharing
                        else R.string.call_share_waiting,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The share control exists only once Connected. Whether the user is sharing comes only
            // from localShareId being non-null, and the button is disabled while sharePending is
            // set.
            if (state.phase == CallPhase.Connected) {
                val sharing = state.localShareId != null
                FilledTonalButton(
                    {
                        // If requestScreenShare returns null, the click does nothing more: no id
                        // is stored and no consent screen opens.
                        if (sharing) call.stopScreenShare() else {
                            val id = call.requestScreenShare()
                            if (id != null) {
                                // The id is stored before launch, so it is already in place when
                                // the launcher's result comes back.
                                consentRequest.value = id
                                // If getting the projection service or launching throws, the
                                // stored id is cleared and projectionFailed is called with the
                                // current operation and that id.
                                try {
                                    projection.launch(
                                        context.getSystemService(MediaProjectionManager::class.java)
                                            .createScreenCaptureIntent(),
                                    )
                                } catch (exception: Exception) {
                                    consentRequest.value = null
                                    call.projectionFailed(operation, id)
                                }
                            }
                        }
                    },
                    Modifier.padding(top = 10.dp),
                    enabled = !state.sharePending,
                    shape = WelveTecShapes.surface,
                ) { DirectCallShareLabel(sharing, state) }
                // This note appears under the button only while a local share is active.
                if (sharing) {
                    Text(
                        stringResource(R.string.call_share_video_only),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            // Buttons are spaced 10 dp apart and centred as a group, so the row stays centred
            // whether it holds two buttons (Incoming) or up to five.
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally), Alignment.Top) {
                if (state.phase == CallPhase.Incoming) {
                    // Passing a green danger colour sends CallButton down its filled-circle
                    // branch, the same path the hang-up button uses in red.
                    CallButton(
                        ImageVector.vectorResource(R.drawable.ic_mw_phone), stringResource(R.string.call_answer),
                        answer, danger = Color(0xFF1E7541), content = Color.White,
                    )
                } else {
                    // active follows muted, so the mic button is drawn with inverse colours while
                    // the microphone is off.
                    CallButton(
                        ImageVector.vectorResource(if (state.muted) R.drawable.ic_mw_mic_off else R.drawable.ic_mw_mic),
                        stringResource(if (state.muted) R.string.voice_unmute else R.string.voice_mute),
                        call::toggleMute,
                        state.muted,
                    )
                    // This route button is built here and styled to match CallButton's 52 dp
                    // circles, but it has no text label below it.
                    CommunicationRouteButton(
                        call.routing,
                        RouteOwner.Call,
                        Modifier.size(52.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
                    )
                    // A non-null localVideo means a camera track exists, so the button toggles it.
                    // It is highlighted when the camera is off (active = !camera), and the flip
                    // button appears only while the camera is on.
                    if (state.localVideo != null) {
                        CallButton(
                            ImageVector.vectorResource(if (state.camera) R.drawable.ic_mw_video else R.drawable.ic_mw_video_off),
                            stringResource(R.string.call_camera),
                            call::toggleCamera,
                            !state.camera,
                        )
                        if (state.camera) CallButton(
                            ImageVector.vectorResource(R.drawable.ic_mw_switch_camera),
                            stringResource(R.string.call_flip),
                            call::flipCamera,
                        )
                    } else {
                        // Without a camera yet, the camera button upgrades the call to video.
                        CallButton(
                            ImageVector.vectorResource(R.drawable.ic_mw_video),
                            stringResource(R.string.call_upgrade_video),
                            call::toggleCamera,
                        )
                    }
                }
                // Hang-up is shown in every phase. Only its label changes (decline while
                // Incoming), and the click always calls hangUp.
                CallButton(
                    ImageVector.vectorResource(R.drawable.ic_mw_phone_off),
                    stringResource(
                        if (state.phase == CallPhase.Incoming) R.string.call_decline
                        else R.string.call_hang_up,
                    ),
                    { call.hangUp() },
                    danger = MaterialTheme.colorScheme.error,
                    content = MaterialTheme.colorScheme.onError,
                )
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * Each button is an 86 dp wide column with a 52 dp icon circle and a label of at most two lines. A
 * 30 dp minimum label height keeps the icons lined up. A non-null danger colour gives a plain
 * IconButton on that colour, with its icon in content or else onError. Otherwise a tonal button is
 * used, and it switches to inverse colours when active.
 */
@Composable
private fun CallButton(
    icon: ImageVector,
    description: String,
    click: () -> Unit,
    active: Boolean = false,
    danger: Color? = null,
    content: Color? = null,
) = Column(
    Modifier.width(86.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(6.dp),
) {
    if (danger != null) {
        IconButton(
            click, Modifier.size(52.dp).background(danger, CircleShape),
            colors = IconButtonDefaults.iconButtonColors(contentColor = content ?: MaterialTheme.colorScheme.onError),
        ) { Icon(icon, description, Modifier.size(24.dp)) }
    } else {
        FilledTonalIconButton(
            click, Modifier.size(52.dp),
            colors = IconButtonDefaults.filledTonalIconButtonColors(
                containerColor = if (active) MaterialTheme.colorScheme.inverseSurface else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (active) MaterialTheme.colorScheme.inverseOnSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) { Icon(icon, description, Modifier.size(24.dp)) }
    }
    Text(
        description,
        Modifier.heightIn(min = 30.dp),
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center,
        maxLines = 2,
    )
}
