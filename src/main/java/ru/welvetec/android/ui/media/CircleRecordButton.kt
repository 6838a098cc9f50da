/*
 * Runs a CameraX video-note recording from one Compose button and cleans up when the composition
 * leaves. CircleRecordButton reads and writes a set of shared Compose states. A tap either stops
 * the live Recording or prepares a new one into a fresh mp4. Recorder events then update the
 * elapsed time and the started and finishing flags, and finally either publish the file or raise
 * an error. The two DisposableEffectResult classes handle cleanup: one unbinds the preview and
 * capture from the camera provider, and the other clears the shared AtomicBoolean, stops recording
 * and deletes both files, so events that arrive after disposal delete their file instead of
 * publishing it.
 */
package ru.welvetec.android.ui.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecColors

// ─── Запись кружка — кнопка старта и остановки ────────────────────────────────

internal class CircleRecordButton(
    private val visible: MutableTransitionState<Boolean>,
    private val colors: WelveTecColors,
    private val context: Context,
    private val alive: AtomicBoolean,
    private val captureState: MutableState<VideoCapture<Recorder>?>,
    private val finishingState: MutableState<Boolean>,
    private val cancelledState: MutableState<Boolean>,
    private val recordingState: MutableState<Recording?>,
    private val startedState: MutableState<Boolean>,
    private val targetFileState: MutableState<File?>,
    private val elapsedState: MutableLongState,
    private val errorState: MutableState<Boolean>,
    private val completedFileState: MutableState<File?>,
) {

    // Короткий тап начинает запись, повторный тап завершает её. По достижении лимита
    // (60 сек) запись останавливается сама.
    @Composable
    operator fun invoke(active: Boolean) {
        val icon = ImageVector.vectorResource(
            if (active) R.drawable.ic_mw_square else R.drawable.ic_mw_circle_filled,
        )
        val label = stringResource(
            if (active) R.string.circle_record_stop else R.string.circle_record_start,
        )
        // The button is enabled only while a capture is bound, no stop is pending, the session is
        // not cancelled and the visibility target is still true, so a successful Finalize, which
        // hides the panel, also disables it.
        val enabled = captureState.value != null && !finishingState.value &&
                !cancelledState.value && visible.targetState
        GlassIconButton(
            icon = icon,
            contentDescription = label,
            onClick = remember(context, alive, visible) { {
                onRecordClick(context)
            } },
            tint = colors.danger,
            enabled = enabled,
        )
    }

    private fun onRecordClick(context: Context) {
        // A non-null Recording means a recording is running. A second tap marks it finishing and
        // clears started before calling stop, which keeps the button disabled until Finalize
        // resets finishing.
        recordingState.value?.let {
            finishingState.value = true
            startedState.value = false
            recordingState.value?.stop()
            return
        }

        // A tap before any capture is bound does nothing.
        val capture = captureState.value ?: return
        // Each start writes a new mp4, and the target is stored so that disposal can delete a
        // partial file.
        val file = MediaFiles.newFile(context, "mp4")
        targetFileState.value = file
        elapsedState.longValue = 0L
        errorState.value = false
        finishingState.value = false

        try {
            val pendingRecording = capture.output.prepareRecording(
                context,
                FileOutputOptions.Builder(file).build(),
            )
            // Audio is added only when RECORD_AUDIO is granted; otherwise the recording continues
            // as video only instead of failing.
            val hasAudioPermission = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED
            if (hasAudioPermission) {
                pendingRecording.withAudioEnabled()
            }
            // Events are delivered on the main executor, so every state write happens on the main
            // thread, and each callback keeps its own file.
            recordingState.value = pendingRecording.start(
                ContextCompat.getMainExecutor(context),
            ) { event ->
                onRecordEvent(file, event)
            }
        } catch (error: Exception) {
            // If prepare or start throws, the empty file is removed, target and recording are
            // cleared and the error flag is raised.
            file.delete()
            targetFileState.value = null
            recordingState.value = null
            errorState.value = true
        }
    }

    private fun onRecordEvent(file: File, event: VideoRecordEvent) {
        // After dispose sets alive to false, any late event only deletes its file and leaves the
        // states untouched.
        if (!alive.get()) {
            file.delete()
            return
        }
        when (event) {
            is VideoRecordEvent.Start -> startedState.value = true
            is VideoRecordEvent.Status -> {
                // Integer division truncates: 60_000_000_000 ns gives 60_000 ms and hits the cap,
                // while 59_999_999_999 ns gives 59_999 ms and keeps recording.
                val elapsedMs = event.recordingStats.recordedDurationNanos / 1_000_000L
                elapsedState.longValue = elapsedMs
                // The finishing check makes sure stop is called once, not on every Status event
                // after the limit.
                if (elapsedMs >= TELEGRAM_VIDEO_NOTE_MAX_MS && !finishingState.value) {
                    finishingState.value = true
                    startedState.value = false
                    recordingState.value?.stop()
                }
            }
            is VideoRecordEvent.Finalize -> {
                // Finalize resets every in-progress flag before choosing the outcome, so the next
                // tap starts from a clean state.
                recordingState.value = null
                startedState.value = false
                finishingState.value = false
                // Cancellation is checked first, so a cancelled file is deleted without raising
                // the error flag.
                when {
                    cancelledState.value -> {
                        file.delete()
                        targetFileState.value = null
                    }
                    // Слишком маленький файл считается неудачной записью.
                    event.hasError() || !file.exists() || file.length() < 4096L -> {
                        file.delete()
                        targetFileState.value = null
                        errorState.value = true
                    }
                    else -> {
                        // On success the file is published and the visibility target goes false.
                        completedFileState.value = file
                        visible.targetState = false
                    }
                }
            }
        }
    }
}

// Отвязывает превью и захват видео от камеры.
internal class CircleProviderDisposable(
    private val providerState: MutableState<ProcessCameraProvider?>,
    private val preview: Preview,
    private val capture: VideoCapture<Recorder>,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // This is a no-op when no provider was ever stored.
        providerState.value?.let { provider ->
            // unbind выполняется на главном потоке; диспоз может прийти и с другого.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                provider.unbind(preview, capture)
            } else {
                // Off the main thread, unbind is posted and runs only after dispose has returned.
                ContextCompat.getMainExecutor(context)
                    .execute { provider.unbind(preview, capture) }
            }
        }
    }
}

// При уходе с экрана останавливает запись и удаляет её файлы.
internal class CircleRecordingDisposable(
    private val alive: AtomicBoolean,
    private val recordingState: MutableState<Recording?>,
    private val targetFileState: MutableState<File?>,
    private val completedFileState: MutableState<File?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is cleared before stop, so the Finalize that stop triggers deletes the file
        // instead of publishing it.
        alive.set(false)
        recordingState.value?.stop()
        targetFileState.value?.delete()
        // The completed file is deleted even if it was already published through
        // completedFileState.
        completedFileState.value?.delete()
    }
}
