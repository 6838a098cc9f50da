/*
 * Shows a full-screen overlay that records a short round video with CameraX into a cache file and
 * returns it through onRecorded, or calls onCancel. A camera provider is loaded off the main
 * thread and a preview plus a VideoCapture are bound to the lifecycle. Tapping the round button
 * starts a Recording, whose events drive Compose state: started, elapsed, finishing and completed.
 * A successful Finalize hides the overlay, and only when the exit animation settles is the file
 * delivered or the cancel callback run. While the front lens records, the window is brightened as
 * a fill light, and every recording stops at MAX_MILLIS.
 */
package ru.welvetec.android.ui.media

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Exactly one of the two callbacks runs, after the exit animation ends. Both are read through
 * rememberUpdatedState, so the lambdas from the latest recomposition are used even from long-lived
 * callbacks.
 */
@Composable
fun CircleRecorderOverlay(onCancel: () -> Unit, onRecorded: (File) -> Unit) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val motionEnabled = LocalMotionEnabled.current
    val cancel by rememberUpdatedState(onCancel)
    val recorded by rememberUpdatedState(onRecorded)
    // Recorder callbacks can outlive the composition. This flag is cleared in onDispose so late
    // events write no state and only clean up their file.
    val alive = remember { AtomicBoolean(true) }
    // Starting at false with a target of true makes AnimatedVisibility play the enter animation on
    // first show. Setting targetState to false starts the exit, and the end of the exit triggers
    // delivery below.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // One PreviewView is kept across lens switches. COMPATIBLE mode renders through a TextureView,
    // which follows the circle clip applied to the AndroidView.
    val previewView = remember(context) {
        PreviewView(context).apply { implementationMode = PreviewView.ImplementationMode.COMPATIBLE; scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // front is the requested lens and actualFront is the lens actually bound after fallback. On a
    // device with only one camera they can differ.
    var front by remember { mutableStateOf(true) }
    var actualFront by remember { mutableStateOf(false) }
    var switchable by remember { mutableStateOf(false) }
    // While this is null the record button is disabled, for example during binding or right after
    // a lens switch.
    var capture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    var recording by remember { mutableStateOf<Recording?>(null) }
    var started by remember { mutableStateOf(false) }
    var finishing by remember { mutableStateOf(false) }
    var cancelled by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var elapsed by remember { mutableLongStateOf(0L) }
    // target is the file being written and completed is a finished file awaiting delivery. Both
    // are deleted on close or disposal unless already handed out.
    var target by remember { mutableStateOf<File?>(null) }
    var completed by remember { mutableStateOf<File?>(null) }
    // Keying on front makes a lens toggle build a fresh Preview and VideoCapture. That changes the
    // keys of the effects below, which unbind the old pair and bind the new one.
    val preview = remember(front) {
        Preview.Builder().build().apply {
            setSurfaceProvider(previewView.surfaceProvider)
        }
    }
    // HD is tried first, then SD. If the device supports neither, the fallback picks the nearest
    // quality below SD, or else above it.
    val recorderVideo = remember(front) {
        VideoCapture.withOutput(
            Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.fromOrderedList(
                        listOf(Quality.HD, Quality.SD),
                        FallbackStrategy.lowerQualityOrHigherThan(Quality.SD),
                    ),
                )
                .build(),
        )
    }
    // Keyed on preview, so after a lens switch it reads null until the new provider load finishes.
    var provider by remember(preview) { mutableStateOf<ProcessCameraProvider?>(null) }
    // getInstance(...).get() blocks, so it runs on IO. Binding and state writes then happen on the
    // main thread, where CameraX expects bindToLifecycle to be called.
    LaunchedEffect(preview, lifecycleOwner) {
        capture = null
        try {
            val loaded = withContext(Dispatchers.IO) { ProcessCameraProvider.getInstance(context).get() }
            withContext(Dispatchers.Main.immediate) {
                provider = loaded
                val hasFront = loaded.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                val hasBack = loaded.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                switchable = hasFront && hasBack
                // Fall back to whichever lens the device actually has.
                val useFront = hasFront && (front || !hasBack)
                // Clears any earlier binding so only this preview and capture pair is attached.
                loaded.unbindAll()
                loaded.bindToLifecycle(
                    lifecycleOwner,
                    if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    recorderVideo,
                )
                actualFront = useFront
                capture = recorderVideo
                error = false
            }
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition is not reported as a camera error.
            throw e
        } catch (e: Exception) {
            Log.w("CircleRecorder", "Unable to prepare native recording", e)
            withContext(Dispatchers.Main.immediate) { error = true }
        }
    }
    // Unbinds just this pair when the lens changes or the overlay leaves, rather than calling
    // unbindAll.
    DisposableEffect(preview, recorderVideo) {
        onDispose { provider?.unbind(preview, recorderVideo) }
    }
    // Runs once when the overlay leaves the composition. The delivery effect clears completed and
    // target before invoking onRecorded, so a handed-out file is not deleted here.
    DisposableEffect(Unit) {
        onDispose {
            alive.set(false)
            recording?.stop()
            target?.delete()
            completed?.delete()
        }
    }
    // The fill light turns on only after the recorder reports Start on a front-facing binding.
    val lightOn = started && actualFront
    val window = remember(context) { context.activity()?.window }
    CircleRecorderIllumination(lightOn && !finishing && !cancelled, window)
    // The warm near-white background lights the face from the front lens side, and foreground
    // switches to a dark color to stay readable on it.
    val background by animateColorAsState(if (lightOn && !finishing && !cancelled) Color(0xFFFFF6E9) else Color.Black.copy(alpha = 0.94f), animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(), label = "circle-front-light")
    val foreground = if (lightOn && !finishing && !cancelled) Color(0xFF211C18) else Color.White
    // For example, elapsed=15000 gives 15000/60000=0.25, which draws a 90-degree arc. Values above
    // the cap are clamped to 1.
    val progress by animateFloatAsState((elapsed / MAX_MILLIS.toFloat()).coerceIn(0f, 1f), animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(), label = "circle-record-progress")
    // Repeated calls do nothing once cancelled is set. Stopping the recording leads to a Finalize
    // event that sees cancelled and deletes the file, while the exit animation leads to the cancel
    // callback.
    fun close() {
        if (cancelled) return
        cancelled = true
        started = false
        recording?.stop()
        target?.delete()
        completed?.delete()
        completed = null
        visible.targetState = false
    }
    BackHandler(onBack = ::close)
    // Fires only when the transition is idle and both current and target are hidden, that is after
    // the exit finishes. At first show the target is true, so nothing is delivered then.
    LaunchedEffect(visible.isIdle, visible.currentState) {
        if (visible.isIdle && !visible.currentState && !visible.targetState) {
            val output = completed
            completed = null
            target = null
            // completed is set only by a successful Finalize. Every other exit, including a back
            // press during recording, ends in onCancel.
            if (output != null && !cancelled) recorded(output) else cancel()
        }
    }
    AnimatedVisibility(
        visibleState = visible,
        enter = fadeIn(animationSpec = if (motionEnabled) WelveTecMotion.standardFade() else snap(), initialAlpha = 0f) + scaleIn(animationSpec = if (motionEnabled) WelveTecMotion.standardFade() else snap(), initialScale = .96f),
        exit = fadeOut(animationSpec = if (motionEnabled) WelveTecMotion.standardFade() else snap(), targetAlpha = 0f) + scaleOut(animationSpec = if (motionEnabled) WelveTecMotion.standardFade() else snap(), targetScale = .96f),
    ) {
    Box(Modifier.fillMaxSize().background(background).testTag("circle-recorder"), contentAlignment = Alignment.Center) {
        Box(Modifier.size(300.dp), contentAlignment = Alignment.Center) {
            AndroidView({ previewView }, modifier = Modifier.fillMaxSize().clip(CircleShape).testTag("circle-record-preview"))
            // The arc is inset by half the stroke width so the whole stroke stays inside the 300dp
            // box. It starts at -90 degrees (the top) and sweeps clockwise with progress.
            Canvas(Modifier.fillMaxSize()) {
                val stroke = 4.dp.toPx()
                val inset = stroke / 2
                val diameter = Size(size.width - stroke, size.height - stroke)
                drawArc(foreground.copy(alpha = .18f), -90f, 360f, false, Offset(inset, inset), diameter, style = Stroke(stroke, cap = StrokeCap.Round))
                if (progress > 0f) drawArc(colors.danger, -90f, 360f * progress, false, Offset(inset, inset), diameter, style = Stroke(stroke, cap = StrokeCap.Round))
            }
        }
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shows the hint before recording and the running time once recording starts or is
            // finishing.
            Text(if (!started && !finishing) stringResource(R.string.circle_hint) else formatDuration(elapsed), color = foreground, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (error) Text(stringResource(R.string.circle_camera_error), Modifier.padding(top = 8.dp), color = foreground)
            if (lightOn && !finishing && !cancelled) Text(stringResource(R.string.circle_soft_light), color = foreground, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                GlassIconButton(ImageVector.vectorResource(R.drawable.ic_mw_x), stringResource(R.string.chat_cancel), ::close, tint = foreground)
                Box(contentAlignment = Alignment.TopStart) {
                    Crossfade(
                        targetState = recording != null,
                        animationSpec = if (motionEnabled) WelveTecMotion.standardFade() else snap(),
                        label = "circle-record-button",
                    ) { active ->
                        Box(
                            Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(if (active) colors.danger else Color.White)
                                .clickable(enabled = capture != null && !finishing && !cancelled && visible.targetState) {
                                    // A tap during recording only requests a stop and marks
                                    // finishing. The result arrives later through the Finalize
                                    // event.
                                    val current = recording
                                    if (current != null) {
                                        finishing = true
                                        current.stop()
                                        return@clickable
                                    }
                                    val videoCapture = capture ?: return@clickable
                                    // The file name carries the current time in milliseconds, so
                                    // each take writes a new file in the cache directory.
                                    val file = File(context.cacheDir, "circle-${System.currentTimeMillis()}.mp4")
                                    target = file
                                    elapsed = 0L
                                    error = false
                                    // Events are delivered on the main executor, so the Compose
                                    // state writes inside the listener happen on the main thread.
                                    recording = videoCapture.output
                                        .prepareRecording(context, FileOutputOptions.Builder(file).build())
                                        .start(ContextCompat.getMainExecutor(context)) { event ->
                                            // Events may still arrive after the overlay has left the composition.
                                            if (!alive.get()) {
                                                // After disposal nobody will deliver the finished
                                                // file, so it is removed here.
                                                if (event is VideoRecordEvent.Finalize) file.delete()
                                                return@start
                                            }
                                            when (event) {
                                                is VideoRecordEvent.Start -> started = true
                                                is VideoRecordEvent.Status -> {
                                                    // Nanoseconds are converted to milliseconds, so
                                                    // 60_000_000_000 ns becomes 60000 ms, which reaches
                                                    // MAX_MILLIS and stops the take. The finishing check
                                                    // keeps later status events from calling stop again.
                                                    elapsed = event.recordingStats.recordedDurationNanos / 1_000_000L
                                                    if (elapsed >= MAX_MILLIS && !finishing) {
                                                        finishing = true
                                                        recording?.stop()
                                                    }
                                                }
                                                is VideoRecordEvent.Finalize -> {
                                                    recording = null
                                                    started = false
                                                    // Both failed and cancelled takes delete their file.
                                                    // Only a failure that was not caused by cancelling
                                                    // shows the error, and clearing finishing lets the
                                                    // user try again.
                                                    if (event.hasError() || cancelled) {
                                                        file.delete()
                                                        finishing = false
                                                        if (!cancelled) error = true
                                                    } else {
                                                        // On success the overlay only starts hiding. The
                                                        // file is handed to onRecorded once the exit
                                                        // animation completes.
                                                        completed = file
                                                        visible.targetState = false
                                                    }
                                                }
                                                else -> Unit
                                            }
                                        }
                                },
                        )
                    }
                }
                if (switchable) {
                    GlassIconButton(ImageVector.vectorResource(R.drawable.ic_mw_switch_camera), stringResource(R.string.circle_switch_camera), {
                        // Clearing capture disables recording until the new binding finishes.
                        // Toggling from actualFront means a switch after a fallback moves to the
                        // other real lens.
                        capture = null
                        front = !actualFront
                    }, tint = foreground, enabled = recording == null && !finishing && visible.targetState)
                }
            }
        }
    }
    }
}

/**
 * Sets the window to full brightness and keeps the screen on while active is true. Because the
 * effect is keyed on active and window, turning active off disposes it and restores the saved
 * values.
 */
@Composable
fun CircleRecorderIllumination(active: Boolean, window: Window?) {
    DisposableEffect(active, window) {
        // The original values are read before any change. Brightness is restored only when it
        // could be read, and FLAG_KEEP_SCREEN_ON is cleared only if this effect added it and it
        // was not already set.
        val oldBrightness = window?.attributes?.screenBrightness
        val oldFlags = window?.attributes?.flags ?: 0
        val oldKeepScreen = (oldFlags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0
        if (active && window != null) {
            window.attributes = window.attributes.apply { screenBrightness = 1f }
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose {
            if (window != null && oldBrightness != null) {
                window.attributes = window.attributes.apply { screenBrightness = oldBrightness }
                if (active && !oldKeepScreen) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * as soon as a context is neither an Activity nor a wrapper.
 */
private fun Context.activity(): Activity? {
    var current: Context = this
    while (current !is Activity) {
        if (current !is ContextWrapper) return null
        current = current.baseContext
    }
    return current
}

/**
 * This 60-second cap is used both for the automatic stop and as the full-circle point of the
 * progress arc.
 */
private const val MAX_MILLIS = 60_000L
