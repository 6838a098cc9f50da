/*
 * Private helpers for a chat screen's message composer that read and write Compose state holders
 * owned by the caller, so all panel, attachment, upload and recording flags live in one place. The
 * attach and sticker panels are kept apart from the keyboard: showing the keyboard closes both
 * panels, and opening stickers hides the keyboard. A chosen attachment is stored through
 * selectAttachment, and sendAttachment later turns it into a file or track for the send callbacks.
 * Voice and circle recording check runtime permissions first and otherwise start a permission
 * launcher; the microphone result comes back through onMicrophonePermissionResult. The one-element
 * pendingFile array mirrors the current camera capture file alongside the state.
 */
package ru.welvetec.android.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.welvetec.android.R
import ru.welvetec.android.ui.media.AttachmentSelection
import ru.welvetec.android.ui.media.MediaFiles
import ru.welvetec.android.ui.media.VoiceRecorder
import ru.welvetec.core.data.MediaMarker
import ru.welvetec.core.network.api.MusicTrack

private fun isAttachOpen(attachOpen: MutableState<Boolean>): Boolean = attachOpen.value

private fun setAttachOpen(attachOpen: MutableState<Boolean>, open: Boolean) {
    attachOpen.value = open
}

private fun isStickersOpen(stickersOpen: MutableState<Boolean>): Boolean = stickersOpen.value

private fun setStickersOpen(stickersOpen: MutableState<Boolean>, open: Boolean) {
    stickersOpen.value = open
}

private fun getAttachment(attachment: MutableState<AttachmentSelection?>): AttachmentSelection? = attachment.value

private fun setAttachment(attachment: MutableState<AttachmentSelection?>, selection: AttachmentSelection?) {
    attachment.value = selection
}

private fun isPreparing(preparing: MutableState<Boolean>): Boolean = preparing.value

private fun setPreparing(preparing: MutableState<Boolean>, value: Boolean) {
    preparing.value = value
}

// A replaced camera capture is no longer needed, so its file is deleted.
private fun selectAttachment(
    pendingFile: Array<File?>,
    preparing: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>,
    selected: AttachmentSelection?,
) {
    // Changes are ignored while a send is preparing, so the attachment being sent cannot be
    // swapped and its capture file cannot be deleted mid-send.
    if (isPreparing(preparing)) return
    val previous = (getAttachment(attachment) as? AttachmentSelection.Capture)?.file
    val next = (selected as? AttachmentSelection.Capture)?.file
    // For example, choosing the same capture file again keeps it, while replacing capture A with a
    // media item, a track or null deletes A; with no previous capture nothing is deleted.
    if (previous != next) previous?.delete()
    // Only capture selections leave a file here; media, track or null selections store null.
    pendingFile[0] = next
    setAttachment(attachment, selected)
}

private fun getRetainedPanel(retainedPanel: MutableState<String?>): String? = retainedPanel.value

private fun setRetainedPanel(retainedPanel: MutableState<String?>, value: String?) {
    retainedPanel.value = value
}

private fun closePickers(attachOpen: MutableState<Boolean>, stickersOpen: MutableState<Boolean>) {
    setAttachOpen(attachOpen, false)
    setStickersOpen(stickersOpen, false)
}

private fun showKeyboard(
    inputFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>,
) {
    // The panels close first so that a panel and the keyboard are never both open.
    closePickers(attachOpen, stickersOpen)
    inputFocus.requestFocus()
    keyboard?.show()
}

private fun hideKeyboard(focusManager: FocusManager, keyboard: SoftwareKeyboardController?) {
    // With force = true, focus is cleared even when the focused element would otherwise keep it.
    focusManager.clearFocus(force = true)
    keyboard?.hide()
}

private fun isRecording(recording: MutableState<Boolean>): Boolean = recording.value

private fun setRecording(recording: MutableState<Boolean>, value: Boolean) {
    recording.value = value
}

private fun getElapsed(elapsed: MutableLongState): Long = elapsed.longValue

private fun setElapsed(elapsed: MutableLongState, value: Long) {
    elapsed.longValue = value
}

private fun sendAttachment(
    state: ChatUiState,
    onSend: () -> Unit,
    scope: CoroutineScope,
    preparingAttachment: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>,
    context: Context,
    onSendFile: (File, String, MediaMarker) -> Unit,
    onSendTrack: (MusicTrack) -> Unit,
    pendingFile: Array<File?>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>
) {
    // A tap is ignored while an attachment is preparing or state.uploading is true, which stops a
    // double tap from sending twice. With no attachment selected, the plain onSend callback runs
    // instead.
    if (!isPreparing(preparingAttachment) && !state.uploading) {
        val selected = getAttachment(attachment)
        if (selected == null) {
            onSend()
            return
        }
        scope.launch {
            // The finally block resets this flag on every exit, including the early return after a
            // failed copy and any exception.
            setPreparing(preparingAttachment, true)
            try {
                when (selected) {
                    is AttachmentSelection.Media -> {
                        // A picked media URI is copied into a cache file. If that fails, a toast
                        // is shown and the cleanup below is skipped, so the selection and the open
                        // panels stay as they were for another try.
                        val file = MediaFiles.copyToCache(context, selected.uri)
                        if (file == null) {
                            Toast.makeText(context, R.string.media_upload_failed, Toast.LENGTH_LONG).show()
                            return@launch
                        }
                        onSendFile(file, MediaFiles.mimeOf(context, selected.uri), MediaMarker.None)
                    }
                    is AttachmentSelection.Capture -> onSendFile(selected.file, "image/jpeg", MediaMarker.None)
                    is AttachmentSelection.Track -> onSendTrack(selected.track)
                }
                // Cleanup runs only after a send callback has returned. pendingFile is cleared
                // without deleting the file because the file now belongs to onSendFile.
                pendingFile[0] = null
                setAttachment(attachment, null)
                closePickers(attachOpen, stickersOpen)
            } finally {
                setPreparing(preparingAttachment, false)
            }
        }
    }
}

/**
 * Handles the microphone permission launcher's result the same way as the granted branch of
 * beginVoice. The recording flag is set only when recorder.start() reports success.
 */
private fun onMicrophonePermissionResult(
    recorder: VoiceRecorder,
    context: Context,
    recording: MutableState<Boolean>,
    granted: Boolean
) {
    if (granted) {
        if (recorder.start()) {
            recording.value = true
        }
    } else {
        Toast.makeText(context, R.string.voice_permission, Toast.LENGTH_LONG).show()
    }
}

private fun beginVoice(
    context: Context,
    recorder: VoiceRecorder,
    microphonePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>,
    recording: MutableState<Boolean>
) {
    closePickers(attachOpen, stickersOpen)
    val isMicAllowed = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    if (isMicAllowed) {
        if (recorder.start()) {
            recording.value = true
        }
    } else {
        // Recording does not start here; it starts in onMicrophonePermissionResult once the user
        // answers.
        microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

}

private fun beginCircle(
    context: Context,
    onOpenCircle: () -> Unit,
    cameraPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    attachOpen: MutableState<Boolean>,
    stickersOpen: MutableState<Boolean>
) {
    closePickers(attachOpen, stickersOpen)
    val camera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    val mic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    // Both camera and microphone must already be granted. If either one is missing, both
    // permissions are requested together.
    if (camera && mic) onOpenCircle() else cameraPermission.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
}

private fun discardRecording(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>
){
    // The flag is cleared before the recorder is touched, so the UI leaves recording mode even if
    // discard fails.
    recording.value = false
    recorder.discard()
}

private fun stopAndSendVoice(
    voiceRecorder: VoiceRecorder,
    onSend: (File, String, MediaMarker) -> Unit,
    recording: MutableState<Boolean>,
){
    recording.value = false
    // If stop() returns null, nothing is sent, but recording has already been set to false. A
    // returned file is sent as audio/mp4 with the Voice marker.
    voiceRecorder.stop()?.let {
        onSend(it, "audio/mp4", MediaMarker.Voice)
    }

}

private fun toggleStickers(
    onLoadStickers: () -> Unit,
    stickersOpen: MutableState<Boolean>,
    attachOpen: MutableState<Boolean>,
    inputFocus: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    focusManager: FocusManager,
    pendingFile: Array<File?>,
    preparing: MutableState<Boolean>,
    attachment: MutableState<AttachmentSelection?>
){
    // If either panel is open, the tap switches back to the keyboard. Otherwise the keyboard is
    // hidden and the sticker panel opens in place of the attach panel.
    if (stickersOpen.value || attachOpen.value) {
        showKeyboard(inputFocus, keyboard, attachOpen, stickersOpen)
    } else {
        hideKeyboard(focusManager, keyboard)
        // Clearing the selection deletes a pending capture file, unless a send is preparing, in
        // which case the selection stays.
        selectAttachment(pendingFile, preparing, attachment, null)
        attachOpen.value = false
        stickersOpen.value = true
        onLoadStickers()
    }
}

private fun readHasText(hasText: State<Boolean>): Boolean {
    return hasText.value
}
