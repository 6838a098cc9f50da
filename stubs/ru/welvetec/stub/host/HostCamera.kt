/*
 * Test-side stand-in for the host's cameras. CameraX cannot reach a camera under Robolectric (no
 * camera service, no frames), so these Robolectric shadows stand where CameraX meets the device:
 * the process camera provider has a back and a front camera and binds use cases to them; a bound
 * camera reports zoom (1-8x) and exposure (-2..2) and takes zoom, exposure and focus requests;
 * ImageCapture.takePicture writes a photo (a 640x480 JPEG of a gradient) to the requested file; a
 * Recorder records in simulated time, sending Start, a Status every second, and on stop a Finalize
 * after writing the video (an MPEG-4 header and the recorded length of empty data; not a decodable
 * stream). Install with
 *   @Config(shadows = [HostCameraProviders::class, HostCameraProvider::class,
 *       HostImageCapture::class, HostRecorder::class], instrumentedPackages = ["androidx.camera"])
 */
package ru.welvetec.stub.host

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Range
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExposureState
import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.internal.ImmutableZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.AudioStats
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** What the host's cameras did: the use cases bound now, the photos taken and videos recorded. */
object HostCamera {
    val bound = mutableListOf<UseCase>()
    val photos = mutableListOf<File>()
    val videos = mutableListOf<File>()
    var zoom = 1f
        internal set
    var exposureIndex = 0
        internal set
    var lastSelector: CameraSelector? = null
        internal set

    /** Forgets what an earlier test did. */
    fun reset() {
        bound.clear(); photos.clear(); videos.clear(); zoom = 1f; exposureIndex = 0; lastSelector = null
    }

    internal fun camera(selector: CameraSelector): Camera {
        val zoomState = MutableLiveData<ZoomState>(ImmutableZoomState.create(zoom, 8f, 1f, (zoom - 1f) / 7f))
        val exposure = proxy(ExposureState::class.java) { name, _ ->
            when (name) {
                "getExposureCompensationIndex" -> exposureIndex
                "getExposureCompensationRange" -> Range(-2, 2)
                "getExposureCompensationStep" -> Rational(1, 2)
                "isExposureCompensationSupported" -> true
                else -> null
            }
        }
        val info = proxy(CameraInfo::class.java) { name, _ ->
            when (name) {
                "getZoomState" -> zoomState
                "getExposureState" -> exposure
                "getCameraSelector" -> selector
                "getLensFacing" -> selector.lensFacing ?: CameraSelector.LENS_FACING_BACK
                "getImplementationType" -> CameraInfo.IMPLEMENTATION_TYPE_FAKE
                "getIntrinsicZoomRatio" -> 1f
                else -> null
            }
        }
        val control = proxy(CameraControl::class.java) { name, args ->
            when (name) {
                "setZoomRatio" -> {
                    // In this stub an out-of-range ratio is clamped to 1-8 and the future
                    // succeeds, unlike CameraX, whose future fails with IllegalArgumentException
                    // for a ratio out of range.
                    zoom = (args[0] as Float).coerceIn(1f, 8f)
                    zoomState.value = ImmutableZoomState.create(zoom, 8f, 1f, (zoom - 1f) / 7f)
                    Futures.immediateFuture<Void?>(null)
                }
                "setExposureCompensationIndex" -> {
                    // An index outside -2..2 is clamped here and the future gives the clamped
                    // index, unlike CameraX, whose future fails with IllegalArgumentException for
                    // an index out of range.
                    exposureIndex = (args[0] as Int).coerceIn(-2, 2)
                    Futures.immediateFuture(exposureIndex)
                }
                else -> null
            }
        }
        return proxy(Camera::class.java) { name, _ ->
            when (name) {
                "getCameraInfo" -> info
                "getCameraControl" -> control
                else -> null
            }
        }
    }

    /** An interface implementation: [answer] first, else a neutral value of the method's type. */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val arguments = args ?: emptyArray()
            when (method.name) {
                "equals" -> return@newProxyInstance self === arguments[0]
                "hashCode" -> return@newProxyInstance System.identityHashCode(self)
                "toString" -> return@newProxyInstance "Host${type.simpleName}"
            }
            answer(method.name, arguments) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                java.lang.Long.TYPE -> 0L
                ListenableFuture::class.java -> Futures.immediateFuture<Any?>(null)
                LiveData::class.java -> MutableLiveData<Any?>()
                java.util.Set::class.java -> emptySet<Any>()
                else -> null
            }
        })

    internal fun writePhoto(file: File) {
        System.setProperty("java.awt.headless", "true")
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 480) for (x in 0 until 640) image.setRGB(x, y, (x * 255 / 640 shl 16) or (y * 255 / 480 shl 8) or 0x60)
        file.parentFile?.mkdirs()
        check(ImageIO.write(image, "jpg", file)) { "no JPEG writer" }
        photos += file
    }

    internal fun writeVideo(file: File, seconds: Long) {
        file.parentFile?.mkdirs()
        file.outputStream().use { out ->
            out.write(byteArrayOf(0, 0, 0, 0x18) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isommp41".toByteArray())
            out.write(ByteArray((seconds.coerceAtLeast(1) * 40_000L).toInt()))
        }
        videos += file
    }
}

/** ProcessCameraProvider.getInstance: the provider is ready at once. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion", isInAndroidSdk = false)
open class HostCameraProviders {
    @Implementation
    open fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
        val instance = ProcessCameraProvider::class.java.getDeclaredField("sAppInstance").apply { isAccessible = true }
        return Futures.immediateFuture(instance.get(null) as ProcessCameraProvider)
    }
}

/** The provider: a back and a front camera; binding records the use cases. */
@Implements(value = ProcessCameraProvider::class, isInAndroidSdk = false)
open class HostCameraProvider {
    @Implementation
    open fun hasCamera(selector: CameraSelector): Boolean = true

    @Implementation
    open fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        // The owner is ignored here, so the use cases stay in bound until unbind or unbindAll.
        // CameraX, by contrast, unbinds them when the owner's lifecycle is destroyed.
        HostCamera.bound += useCases
        HostCamera.lastSelector = selector
        return HostCamera.camera(selector)
    }

    @Implementation
    open fun unbind(vararg useCases: UseCase) {
        HostCamera.bound -= useCases.toSet()
    }

    @Implementation
    open fun unbindAll() {
        HostCamera.bound.clear()
    }
}

/** ImageCapture.takePicture into a file. */
@Implements(value = ImageCapture::class, isInAndroidSdk = false)
open class HostImageCapture {
    @Implementation
    open fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        // Only file output works in this stub: options for MediaStore or an OutputStream throw
        // IllegalStateException here, while CameraX saves to them.
        val file = checkNotNull(options.file) { "the host camera saves to files only" }
        HostCamera.writePhoto(file)
        executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
    }
}

/** The video Recorder: records in the main looper's (simulated) time. */
@Implements(value = Recorder::class, isInAndroidSdk = false)
open class HostRecorder {
    private class Active(val pending: PendingRecording, val startedAt: Long, val tick: Runnable)

    private val active = HashMap<Recording, Active>()
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    protected open fun start(pending: PendingRecording): Recording {
        val recording = call<Recording>(Recording::class.java, "from", pending, ++ids)
        val startedAt = SystemClock.uptimeMillis()
        val tick = object : Runnable {
            override fun run() {
                if (recording !in active) return
                deliver(pending, event("status", pending.options(), stats(SystemClock.uptimeMillis() - startedAt)))
                main.postDelayed(this, 1_000)
            }
        }
        active[recording] = Active(pending, startedAt, tick)
        deliver(pending, event("start", pending.options(), stats(0)))
        main.postDelayed(tick, 1_000)
        return recording
    }

    @Implementation
    protected open fun stop(recording: Recording, error: Int, cause: Throwable?) {
        val entry = active.remove(recording) ?: return
        main.removeCallbacks(entry.tick)
        val millis = SystemClock.uptimeMillis() - entry.startedAt
        val file = (entry.pending.options() as FileOutputOptions).file
        HostCamera.writeVideo(file, millis / 1000)
        val results = call<OutputResults>(OutputResults::class.java, "of", Uri.fromFile(file))
        deliver(entry.pending, event("finalize", entry.pending.options(), stats(millis), results))
    }

    private fun deliver(pending: PendingRecording, event: VideoRecordEvent) {
        @Suppress("UNCHECKED_CAST")
        val listener = pending.getter("getEventListener") as? androidx.core.util.Consumer<VideoRecordEvent> ?: return
        ((pending.getter("getListenerExecutor") as? Executor) ?: Executor(Runnable::run)).execute { listener.accept(event) }
    }

    private fun stats(millis: Long): RecordingStats {
        val audio = call<AudioStats>(AudioStats::class.java, "of", AudioStats.AUDIO_STATE_ACTIVE, null, 0.3, 0L)
        return call(RecordingStats::class.java, "of", millis * 1_000_000L, millis * 40L, audio)
    }

    private fun event(name: String, vararg args: Any?): VideoRecordEvent = call(VideoRecordEvent::class.java, name, *args)

    private companion object {
        var ids = 0L

        // PendingRecording's accessors are public to Java only.
        fun PendingRecording.getter(name: String): Any? = javaClass.getMethod(name).invoke(this)
        fun PendingRecording.options(): OutputOptions = getter("getOutputOptions") as OutputOptions

        @Suppress("UNCHECKED_CAST")
        fun <T> call(type: Class<*>, name: String, vararg args: Any?): T {
            val method = type.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            method.isAccessible = true
            return method.invoke(null, *args) as T
        }
    }
}
