package ru.welvetec.android.ui.call

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.webrtc.EglBase
import org.webrtc.VideoTrack

/**
 * Fills the screen with the theme background and passes every argument, plus the remote video read
 * from state, on to DirectCallOverlayBody.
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
    chat: Long,
    minimized: MutableState<Boolean>,
    onOpenChat: () -> Unit,
    eglContext: EglBase.Context,
    expandedShare: MutableState<String?>,
    shareVisible: Boolean,
    onAnswer: () -> Unit,
) {
// Read once per composition and handed to the body as its own argument.
val video = state.remoteVideo
Surface(
    Modifier.fillMaxSize(),
    color = MaterialTheme.colorScheme.background,
) {
   DirectCallOverlayBody(
    state,
    name,
    remoteShare,
    shareTrack,
    call,
    consentRequest,
    projectionLauncher,
    context,
    chat,
    minimized,
    onOpenChat,
    eglContext,
    expandedShare,
    shareVisible,
    video,
    onAnswer,
)
}
}
