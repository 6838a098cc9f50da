/*
 * Two composables take a photo attachment with CameraX. AttachmentCameraPreview binds a preview,
 * and optionally an ImageCapture, to the lifecycle, handles pinch zoom and tap to focus, and
 * reports the bound Camera through onReady. AttachmentPhotoCamera is a full-screen dialog that
 * keeps those objects in state to enable the shutter and the zoom and exposure sliders. The
 * shutter saves a JPEG to a new file from MediaFiles.newFile. That file is shown for review and is
 * then either deleted on retake or passed to onCaptured on confirm. Switching lens clears the
 * camera state and flips the front flag, which makes the preview rebuild and rebind its use cases.
 */
package ru.welvetec.android.ui.media

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.component.ThinSlider

/**
 * Binds the use cases once the camera provider is available, and unbinds them when the keys change
 * or the composable leaves. Listener registration depends on the bound camera, so it is redone
 * after each rebind.
 */
@Composable
fun AttachmentCameraPreview(
    modifier: Modifier = Modifier,
    front: Boolean = false,
    photos: Boolean = false,
    onReady: (Camera, ImageCapture?) -> Unit = { _, _ -> },
    onError: () -> Unit = {},
    onLensAvailability: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // The callbacks are wrapped in updated state so that the effect, which is keyed only on
    // preview and lifecycle, always calls the latest lambdas without rebinding the camera when the
    // caller passes new ones.
    val readyState = rememberUpdatedState(onReady)
    val failureState = rememberUpdatedState(onError)
    val lensesState = rememberUpdatedState(onLensAvailability)
    // One PreviewView is kept per context, so it survives lens switches. FILL_CENTER crops the
    // camera frame so that it fills the view.
    val view = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // Keying on front means that toggling the lens builds a new Preview. That new Preview resets
    // the remembered provider and camera state below, restarts the binding effect and disposes the
    // unbind effect for the old pair.
    val preview = remember(view, front) {
        Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
    }
    // This is null when photos is false, so only the preview is bound. It is also keyed on front,
    // so each lens gets its own fresh ImageCapture, matching the new Preview.
    val capture = remember(photos, front) {
        if (photos) ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build() else null
    }
    // Both states are recreated for every new Preview, so a rebinding starts with no camera, and
    // the unbind effect for the old Preview still reads its own provider.
    val providerState = remember(preview) { mutableStateOf<ProcessCameraProvider?>(null) }
    val cameraState = remember(preview) { mutableStateOf<Camera?>(null) }

    // The effect restarts on a new Preview or a new lifecycle owner, and it is cancelled when the
    // composable leaves.
    LaunchedEffect(preview, lifecycle) {
        try {
            // getInstance returns a future and get() blocks until it completes, so the wait
            // happens on the IO dispatcher instead of the main thread.
            val current = withContext(Dispatchers.IO) {
                ProcessCameraProvider.getInstance(context).get()
            }
            providerState.value = current
            val hasFront = current.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            val hasBack = current.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            // The callback reports true only when both a front and a back camera exist. The dialog
            // uses it to show the lens switch button.
            lensesState.value.invoke(hasFront && hasBack)
            // The front camera is used only if it is requested and present. Otherwise the back
            // camera is used, falling back to the front one. For example, with front = true on a
            // device with only a back camera, the back camera is chosen. With no camera at all,
            // error() throws, and the throw reaches onError below.
            val selector = when {
                front && hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
                hasBack -> CameraSelector.DEFAULT_BACK_CAMERA
                hasFront -> CameraSelector.DEFAULT_FRONT_CAMERA
                else -> error("No camera available")
            }
            // The ImageCapture is added to the binding only when photos was requested.
            cameraState.value = if (capture == null) {
                current.bindToLifecycle(lifecycle, selector, preview)
            } else {
                current.bindToLifecycle(lifecycle, selector, preview, capture)
            }
            cameraState.value?.let { camera -> readyState.value.invoke(camera, capture) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (exception: Exception) {
            // Any other failure, such as a provider or binding exception, is reported only through
            // the onError callback.
            failureState.value.invoke()
        }
    }

    // When there is no provider yet, because the binding effect had not finished, the safe calls
    // skip the unbind.
    DisposableEffect(preview, capture) {
        onDispose {
            val provider = providerState.value
            if (capture == null) provider?.unbind(preview) else provider?.unbind(preview, capture)
        }
    }

    // Reading the camera here causes recomposition when it binds, so the touch effect below
    // re-runs with the new camera.
    val camera = cameraState.value
    // Touch handling is installed only in photo mode. onDispose clears the listener, so a rerun
    // never leaves two listeners on the view.
    DisposableEffect(view, camera, photos) {
        if (photos) {
            val scaleDetector = ScaleGestureDetector(
                context,
                object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        // The next ratio is the current ratio times the pinch scale factor,
                        // clamped to the camera's range. For example, 2.0 × 1.5 gives 3.0, which
                        // becomes 2.5 if the maximum is 2.5. The method returns false when there
                        // is no camera or zoom state, or when setZoomRatio throws.
                        val activeCamera = cameraState.value ?: return false
                        val zoom = activeCamera.cameraInfo.zoomState.value ?: return false
                        val nextZoom = zoom.zoomRatio * detector.scaleFactor
                        return runCatching {
                            activeCamera.cameraControl.setZoomRatio(
                                nextZoom.coerceIn(
                                    zoom.minZoomRatio,
                                    zoom.maxZoomRatio,
                                ),
                            )
                        }.isSuccess
                    }
                },
            )
            val tapDetector = GestureDetector(
                context,
                object : GestureDetector.SimpleOnGestureListener() {
                    // Returning true from onDown lets the detector keep receiving the rest of the
                    // gesture, so that onSingleTapUp can fire.
                    override fun onDown(event: MotionEvent): Boolean = true

                    override fun onSingleTapUp(event: MotionEvent): Boolean {
                        val activeCamera = cameraState.value ?: return false
                        // The view's metering point factory maps touch coordinates into camera
                        // coordinates, taking the preview's scaling and crop into account.
                        val point = view.meteringPointFactory.createPoint(event.x, event.y)
                        val action = FocusMeteringAction
                            .Builder(point, FocusMeteringAction.FLAG_AF or
                                FocusMeteringAction.FLAG_AE)
                            .build()
                        // The request meters autofocus and auto exposure at the tapped point. Its
                        // result is not observed, any exception is swallowed, and the tap is
                        // reported as handled whenever a camera is bound.
                        runCatching { activeCamera.cameraControl.startFocusAndMetering(action) }
                        return true
                    }
                },
            )
            // Pinch zooms; taps are only handled while no scale gesture is running.
            view.setOnTouchListener { _, event ->
                scaleDetector.onTouchEvent(event)
                if (!scaleDetector.isInProgress) tapDetector.onTouchEvent(event)
                // The listener consumes every touch, so the view itself does not handle them.
                true
            }
        }
        onDispose {
            view.setOnTouchListener(null)
        }
    }

    // The factory returns the remembered PreviewView, so recompositions reuse the same view.
    AndroidView(factory = { view }, modifier = modifier)
}

/**
 * The dialog state is shared by the preview callbacks, the sliders, the shutter and the review
 * buttons.
 */
@Composable
fun AttachmentPhotoCamera(
    onDismiss: () -> Unit,
    onCaptured: (File) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    // This is set from onLensAvailability and controls whether the lens switch is shown.
    val hasBackAndFrontState = remember { mutableStateOf(false) }
    val frontState = remember { mutableStateOf(false) }
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val captureState = remember { mutableStateOf<ImageCapture?>(null) }
    // This is true from a shutter press until a capture callback runs. While it is true, the lens
    // switch does nothing and the sliders and shutter are disabled.
    val processingState = remember { mutableStateOf(false) }
    val hasErrorState = remember { mutableStateOf(false) }
    // The exposure compensation index is held as a float for the slider. The zoom ratio mirrors
    // the camera's live zoom value.
    val exposureState = remember { mutableFloatStateOf(0f) }
    val zoomState = remember { mutableFloatStateOf(1f) }
    val capturedState = remember { mutableStateOf<File?>(null) }
    // This holds the file being written, so that the file can be deleted if the dialog is disposed
    // mid-capture.
    val tempState = remember { mutableStateOf<File?>(null) }
    // The capture callbacks check this flag after the dialog may have left the composition, and it
    // is read atomically.
    val aliveState = remember { AtomicBoolean(true) }
    // On leaving, any file not yet handed to onCaptured is deleted. Confirm clears both references
    // first, so a file that was already delivered is never deleted here.
    DisposableEffect(Unit) { onDispose {
                aliveState.set(false)
                tempState.value?.delete()
                capturedState.value?.delete()
            } }

    val camera = cameraState.value
    // Observing the camera's zoom LiveData keeps the slider in step with pinch zoom. The observer
    // is moved to the new camera whenever it changes and is removed on dispose.
    DisposableEffect(camera, lifecycle) {
        val observedCamera = cameraState.value
        val observer = Observer<ZoomState> { state ->
            zoomState.floatValue = state.zoomRatio
        }
        observedCamera?.cameraInfo?.zoomState?.observe(lifecycle, observer)
        onDispose {
            observedCamera?.cameraInfo?.zoomState?.removeObserver(observer)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // After a capture, the preview is replaced by the saved image. Removing
            // AttachmentCameraPreview from composition disposes its effects, which unbind the
            // camera, and retake composes it again and binds afresh.
            val captured = capturedState.value
            if (captured != null) {
                AsyncImage(
                    model = captured,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // onReady stores the bound camera and capture, which enables the shutter and
                // sliders. It also clears any error and resets the slider values for the new
                // binding.
                AttachmentCameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    front = frontState.value,
                    photos = true,
                    onReady = { activeCamera, imageCapture ->
                        cameraState.value = activeCamera
                        captureState.value = imageCapture
                        hasErrorState.value = false
                        zoomState.floatValue = 1f
                        exposureState.floatValue = 0f
                    },
                    onError = { hasErrorState.value = true },
                    onLensAvailability = { hasBackAndFrontState.value = it },
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                }
                // The lens switch appears only before a photo is taken and only when both lenses
                // exist.
                if (captured == null && hasBackAndFrontState.value) {
                    IconButton(
                        onClick = {
                            if (!processingState.value) {
                                // Clearing the camera and capture hides the sliders and disables
                                // the shutter until the rebound camera reports ready.
                                cameraState.value = null
                                captureState.value = null
                                frontState.value = !frontState.value
                            }
                        },
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White)
                    }
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .background(Color.Black.copy(alpha = .65f))
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (hasErrorState.value) {
                    Text(
                        text = stringResource(R.string.picker_camera_error),
                        color = Color.White,
                    )
                }
                if (captured != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Retake deletes the reviewed file and clears the references, which brings
                        // the live preview back.
                        TextButton(
                            onClick = {
                                capturedState.value?.delete()
                                capturedState.value = null
                                tempState.value = null
                            },
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White)
                        }
                        // Confirm clears the references before handing the file to onCaptured.
                        // From then on the caller owns the file, and the dispose cleanup will not
                        // delete it.
                        TextButton(
                            onClick = {
                                val file = capturedState.value ?: return@TextButton
                                capturedState.value = null
                                tempState.value = null
                                onCaptured(file)
                            },
                        ) {
                            Icon(Icons.Default.Check, contentDescription = null, tint = Color.White)
                        }
                    }
                } else {
                    // Zoom and exposure controls are shown only while a camera is bound.
                    cameraState.value?.let { activeCamera ->
                        val zoom = activeCamera.cameraInfo.zoomState.value
                        // The zoom slider is hidden when the camera cannot zoom, that is, when the
                        // minimum ratio equals the maximum.
                        if (zoom != null && zoom.maxZoomRatio > zoom.minZoomRatio) {
                            val zoomLabel = stringResource(
                                R.string.picker_zoom,
                                zoomState.floatValue,
                            )
                            Text(
                                text = zoomLabel,
                                color = Color.White,
                            )
                            // The value is clamped so that the slider never receives a ratio
                            // outside its range, even if the stored ratio is stale.
                            ThinSlider(
                                value = zoomState.floatValue.coerceIn(
                                    zoom.minZoomRatio,
                                    zoom.maxZoomRatio,
                                ),
                                onValueChange = { next ->
                                    zoomState.floatValue = next
                                    runCatching { activeCamera.cameraControl.setZoomRatio(next) }
                                },
                                enabled = !processingState.value,
                                valueRange = zoom.minZoomRatio..zoom.maxZoomRatio,
                                label = zoomLabel,
                                activeColor = Color.White,
                            )
                        }
                        // Exposure compensation uses an integer index range. The slider is hidden
                        // when the range holds a single value.
                        val compensation = activeCamera.cameraInfo.exposureState.exposureCompensationRange
                        if (compensation.upper > compensation.lower) {
                            val exposureLabel = stringResource(R.string.picker_exposure)
                            Text(
                                text = exposureLabel,
                                color = Color.White,
                            )
                            // steps = upper − lower − 1 puts one stop on each integer index. For
                            // example, a range of −3..3 gives 5 intermediate steps, which makes 7
                            // positions.
                            ThinSlider(
                                value = exposureState.floatValue,
                                onValueChange = { next ->
                                    exposureState.floatValue = next
                                    runCatching {
                                        // The slider's float value is rounded to the nearest
                                        // index. For example, 1.6 becomes 2.
                                        activeCamera.cameraControl.setExposureCompensationIndex(
                                            round(next).toInt(),
                                        )
                                    }
                                },
                                enabled = !processingState.value,
                                valueRange =
                                    compensation.lower.toFloat()..compensation.upper.toFloat(),
                                steps = (compensation.upper - compensation.lower - 1).coerceAtLeast(0),
                                label = exposureLabel,
                                activeColor = Color.White,
                            )
                        }
                    }
                    Text(
                        text = stringResource(R.string.picker_camera_hint),
                        color = Color.White,
                    )
                    // The shutter does nothing until an ImageCapture is bound. The photo is
                    // written to a new JPEG file, and the callbacks run on the main executor, so
                    // state is updated on the main thread.
                    IconButton(
                        onClick = {
                            val imageCapture = captureState.value ?: return@IconButton
                            processingState.value = true
                            val output = MediaFiles.newFile(context, "jpg")
                            tempState.value = output
                            imageCapture.takePicture(
                                ImageCapture.OutputFileOptions.Builder(output).build(),
                                ContextCompat.getMainExecutor(context),
                                object : ImageCapture.OnImageSavedCallback {
                                    override fun onImageSaved(
                                        outputFileResults: ImageCapture.OutputFileResults,
                                    ) {
                                        // The dialog may already be gone; drop the result then.
                                        if (!aliveState.get()) {
                                            // If the dialog was disposed during capture, the saved
                                            // file is deleted instead of being shown.
                                            output.delete()
                                            return
                                        }
                                        processingState.value = false
                                        capturedState.value = output
                                    }

                                    // A failed capture deletes its output file. If the dialog
                                    // still exists, the failure is shown as the error text, and
                                    // the shutter is enabled again.
                                    override fun onError(exception: ImageCaptureException) {
                                        output.delete()
                                        if (!aliveState.get()) return
                                        processingState.value = false
                                        hasErrorState.value = true
                                    }
                                },
                            )
                        },
                        enabled = captureState.value != null && !processingState.value,
                        modifier = Modifier.size(72.dp),
                    ) {
                        // A white circle is drawn as the shutter's face.
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .background(Color.White, CircleShape),
                        )
                    }
                }
            }
        }
    }
}
