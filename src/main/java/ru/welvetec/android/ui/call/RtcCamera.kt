package ru.welvetec.android.ui.call

import android.content.Context
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * One camera capture feeding a WebRTC video track, front camera first. A disabled camera stops
 * capturing, so the camera is released while the track stays in the call.
 */
class RtcCamera(
    private val context: Context,
    private val factory: PeerConnectionFactory,
    private val egl: EglBase.Context,
    private val trackId: String,
) : AutoCloseable {
    private var capturer: CameraVideoCapturer? = null
    private var texture: SurfaceTextureHelper? = null
    private var source: VideoSource? = null
    private var capturing = false
    var track: VideoTrack? = null
        private set

    /** Throws when no camera can be opened; close() then releases what was created. */
    fun start() {
        check(capturer == null)
        val enumerator = Camera2Enumerator(context)
        val names = enumerator.deviceNames
        val name = names.firstOrNull(enumerator::isFrontFacing) ?: names.firstOrNull()
            ?: error("No camera")
        val next = checkNotNull(enumerator.createCapturer(name, null)) { "Camera $name unavailable" }
        capturer = next
        val helper = checkNotNull(SurfaceTextureHelper.create("welvetec-camera", egl))
        texture = helper
        val video = factory.createVideoSource(false)
        source = video
        next.initialize(helper, context, video.capturerObserver)
        next.startCapture(WIDTH, HEIGHT, FPS)
        capturing = true
        track = factory.createVideoTrack(trackId, video)
    }

    /** False when there is no track. */
    fun setEnabled(enabled: Boolean): Boolean {
        val current = track ?: return false
        val running = capturer ?: return false
        if (enabled && !capturing) {
            running.startCapture(WIDTH, HEIGHT, FPS)
            capturing = true
        } else if (!enabled && capturing) {
            runCatching { running.stopCapture() }
            capturing = false
        }
        return current.setEnabled(enabled)
    }

    fun switchCamera() {
        capturer?.switchCamera(null)
    }

    override fun close() {
        track?.setEnabled(false)
        capturer?.let { disposeCapturer(it) }
        capturer = null
        capturing = false
        track?.dispose()
        track = null
        source?.dispose()
        source = null
        texture?.dispose()
        texture = null
    }

    private fun disposeCapturer(value: CameraVideoCapturer) {
        try {
            if (capturing) value.stopCapture()
        } catch (_: Exception) {
            // Stopping may fail on a camera that never opened; dispose still runs.
        } finally {
            value.dispose()
        }
    }

    private companion object {
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val FPS = 30
    }
}
