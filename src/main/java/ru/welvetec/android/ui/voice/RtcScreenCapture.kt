/*
 * Captures the screen through a media projection consent into a WebRTC video track at 15 fps,
 * keeping the longer side within 1280 px as captured content resizes. start creates the capturer,
 * texture helper, source and track, storing each so close can dispose them. Resizes are applied on
 * the main thread; a projection stop or failed format change calls onRevoked.
 */
package ru.welvetec.android.ui.voice

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Size
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class RtcScreenCapture : AutoCloseable {
    private var capturer: ScreenCapturerAndroid? = null
    private var source: VideoSource? = null
    private var texture: SurfaceTextureHelper? = null
    var track: VideoTrack? = null
        private set
    private var size: Size? = null

    fun start(context: Context, consent: Intent, factory: PeerConnectionFactory, egl: EglBase.Context, trackId: String, onRevoked: () -> Unit): VideoTrack {
        // Rejects a second start until close has cleared the capturer.
        check(capturer == null)
        try {
            val main = Handler(Looper.getMainLooper())
            val next = ScreenCapturerAndroid(consent, object : MediaProjection.Callback() { override fun onStop() = onRevoked(); override fun onCapturedContentResize(width: Int, height: Int) { main.post {
                // Ignores resizes that arrive after close.
                val running = capturer ?: return@post
                val resized = captureSize(width, height)
                // Reformats only when the scaled size changes; a failed change is reported as
                // revocation.
                if (resized != size) { try { running.changeCaptureFormat(resized.width, resized.height, 15); size = resized } catch (_: Exception) { onRevoked() } }
            } } })
            capturer = next; val helper = checkNotNull(SurfaceTextureHelper.create("welvetec-screen", egl)); texture = helper; val video = factory.createVideoSource(true); source = video
            next.initialize(helper, context, video.capturerObserver); val metrics = context.resources.displayMetrics
            val initial = captureSize(metrics.widthPixels, metrics.heightPixels); size = initial; next.startCapture(initial.width, initial.height, 15)
            return factory.createVideoTrack(trackId, video).also { track = it }
        } catch (error: Exception) { close(); throw error }
    }

    // Scales the longer side down to at most 1280 px and keeps both sides even and at least 2.
    private fun captureSize(width: Int, height: Int): Size {
        // For 2400x1080 the scale is about 0.533, giving 1280x576; screens already within 1280
        // keep scale 1.
        val scale = minOf(1280f / maxOf(width, height).coerceAtLeast(1), 1f)
        return Size((width * scale).toInt() / 2 * 2, (height * scale).toInt() / 2 * 2).let { Size(it.width.coerceAtLeast(2), it.height.coerceAtLeast(2)) }
    }

    override fun close() {
        track?.setEnabled(false)
        // Disposal errors are swallowed so the remaining cleanup still runs.
        runCatching { disposeScreenCapturer(capturer) }
        capturer = null; size = null; track?.dispose(); track = null; source?.dispose(); source = null
        texture?.dispose(); texture = null
    }
}
