// Host stand-in for the native WebRTC engine (see RtcStandIn.kt): Robolectric shadows of the
// factory, tracks, streams, senders, receivers and transceivers of org.webrtc, and of the camera
// and screen capturers. Tracks carry an id, a kind and an enabled flag; no media flows.
package ru.welvetec.stub.host.webrtc

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

@Implements(value = PeerConnectionFactory::class, isInAndroidSdk = false)
class ShadowWebRtcPeerConnectionFactory {
    private var disposed = false

    @Implementation
    fun __constructor__(nativeFactory: Long) = Unit

    @Implementation
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        val connection = ReflectionHelpers.callConstructor(
            PeerConnection::class.java, ClassParameter.from(Long::class.javaPrimitiveType, RtcStandIn.handle()),
        )
        Shadow.extract<ShadowWebRtcPeerConnection>(connection).open(observer)
        return connection
    }

    /**
     * Unlike the real factory, which throws IllegalStateException from every creation call once
     * disposed, these creators ignore the disposed flag; they also ignore the constraints and
     * source passed in, so a track keeps no link to its source.
     */
    @Implementation
    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource(RtcStandIn.handle())

    @Implementation
    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource(RtcStandIn.handle())

    @Implementation
    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = track(AudioTrack(RtcStandIn.handle()), id)

    @Implementation
    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = track(VideoTrack(RtcStandIn.handle()), id)

    @Implementation
    fun dispose() {
        disposed = true
    }

    companion object {
        /** Loading the native library and its globals: nothing to load here. */
        @JvmStatic
        @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions?) = Unit

        internal fun <T : MediaStreamTrack> track(track: T, id: String): T = track.also {
            Shadow.extract<ShadowWebRtcMediaStreamTrack>(it).id = id
        }
    }
}

@Implements(value = PeerConnectionFactory.Builder::class, isInAndroidSdk = false)
class ShadowWebRtcPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory = ReflectionHelpers.callConstructor(
        PeerConnectionFactory::class.java, ClassParameter.from(Long::class.javaPrimitiveType, RtcStandIn.handle()),
    )
}

@Implements(value = MediaStreamTrack::class, isInAndroidSdk = false)
class ShadowWebRtcMediaStreamTrack {
    @RealObject
    private lateinit var real: MediaStreamTrack
    internal var id: String = ""
    @Volatile internal var enabled = true
    @Volatile internal var disposed = false

    @Implementation
    fun id(): String = checkLive().id

    /**
     * The kind comes from the Java class of the track (VideoTrack or not), and, unlike the real
     * track, this call does not throw after dispose().
     */
    @Implementation
    fun kind(): String = if (real is VideoTrack) MediaStreamTrack.VIDEO_TRACK_KIND else MediaStreamTrack.AUDIO_TRACK_KIND

    @Implementation
    fun enabled(): Boolean = checkLive().enabled

    @Implementation
    fun setEnabled(enable: Boolean): Boolean {
        checkLive().enabled = enable
        return true
    }

    /**
     * A disposed track reports ENDED here, whereas the real track's state() throws
     * IllegalStateException once it is disposed.
     */
    @Implementation
    fun state(): MediaStreamTrack.State = if (disposed) MediaStreamTrack.State.ENDED else MediaStreamTrack.State.LIVE

    @Implementation
    fun dispose() {
        disposed = true
    }

    @Implementation
    fun isDisposed(): Boolean = disposed

    private fun checkLive() = apply { check(!disposed) { "MediaStreamTrack has been disposed." } }
}

@Implements(value = MediaStream::class, isInAndroidSdk = false)
class ShadowWebRtcMediaStream {
    internal var id: String = ""

    @Implementation
    fun getId(): String = id

    /**
     * This does nothing, while the real MediaStream.dispose() also disposes the audio and video
     * tracks it holds; tracks here stay LIVE after their stream is disposed.
     */
    @Implementation
    fun dispose() = Unit

    companion object {
        internal fun create(id: String): MediaStream = MediaStream(RtcStandIn.handle()).also { Shadow.extract<ShadowWebRtcMediaStream>(it).id = id }
    }
}

@Implements(value = RtpSender::class, isInAndroidSdk = false)
class ShadowWebRtcRtpSender {
    internal var id: String = ""
    @Volatile internal var track: MediaStreamTrack? = null
    @Volatile internal var streams: List<String> = emptyList()

    @Implementation
    fun __constructor__(nativeRtpSender: Long) = Unit

    @Implementation
    fun id(): String = id

    @Implementation
    fun track(): MediaStreamTrack? = track

    @Implementation
    fun getStreams(): List<String> = streams

    /**
     * This does nothing, so the sender's track is not disposed along with it, as the real sender
     * does for a track it owns.
     */
    @Implementation
    fun dispose() = Unit

    companion object {
        internal fun create(id: String, track: MediaStreamTrack?, streams: List<String>): RtpSender =
            RtpSender(RtcStandIn.handle()).also {
                Shadow.extract<ShadowWebRtcRtpSender>(it).apply { this.id = id; this.track = track; this.streams = streams }
            }
    }
}

@Implements(value = RtpReceiver::class, isInAndroidSdk = false)
class ShadowWebRtcRtpReceiver {
    internal var id: String = ""
    internal var track: MediaStreamTrack? = null

    @Implementation
    fun __constructor__(nativeRtpReceiver: Long) = Unit

    @Implementation
    fun id(): String = id

    @Implementation
    fun track(): MediaStreamTrack? = track

    @Implementation
    fun dispose() {
        track?.dispose()
    }

    companion object {
        internal fun create(id: String, track: MediaStreamTrack): RtpReceiver =
            RtpReceiver(RtcStandIn.handle()).also {
                Shadow.extract<ShadowWebRtcRtpReceiver>(it).apply { this.id = id; this.track = track }
            }
    }
}

@Implements(value = RtpTransceiver::class, isInAndroidSdk = false)
class ShadowWebRtcRtpTransceiver {
    internal lateinit var state: Transceiver

    @Implementation
    fun __constructor__(nativeRtpTransceiver: Long) = Unit

    @Implementation
    fun getMediaType(): MediaStreamTrack.MediaType = state.kind

    @Implementation
    fun getMid(): String? = state.mid

    @Implementation
    fun getSender(): RtpSender = state.sender

    @Implementation
    fun getReceiver(): RtpReceiver = state.receiver

    @Implementation
    fun getDirection(): RtpTransceiver.RtpTransceiverDirection = state.direction

    @Implementation
    fun isStopped(): Boolean = state.stopped

    @Implementation
    fun dispose() = Unit

    companion object {
        internal fun create(state: Transceiver): RtpTransceiver = ReflectionHelpers.callConstructor(
            RtpTransceiver::class.java, ClassParameter.from(Long::class.javaPrimitiveType, RtcStandIn.handle()),
        ).also { Shadow.extract<ShadowWebRtcRtpTransceiver>(it).state = state }
    }
}

/** The engine's record of one transceiver of a peer connection. */
internal class Transceiver(val kind: MediaStreamTrack.MediaType, val sender: RtpSender, val receiver: RtpReceiver) {
    val handle: RtpTransceiver = ShadowWebRtcRtpTransceiver.create(this)
    var mid: String? = null
    var stopped = false
    /** Whether the sender has a track to send; the direction follows it. */
    val sending get() = Shadow.extract<ShadowWebRtcRtpSender>(sender).track != null
    val direction: RtpTransceiver.RtpTransceiverDirection
        get() = if (sending) RtpTransceiver.RtpTransceiverDirection.SEND_RECV else RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
    /** Streams the remote side sends on this transceiver; empty while it sends nothing. */
    var remoteStreams: List<String> = emptyList()
    var receiving = false
    val kindName get() = if (kind == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) "audio" else "video"
}

/**
 * The screen capture of a device: on the test host there is no MediaProjection to draw a virtual
 * display from, so the capturer takes the consent and produces no frames; its video track is sent
 * like any other.
 */
@Implements(value = ScreenCapturerAndroid::class, isInAndroidSdk = false)
class ShadowWebRtcScreenCapturer {
    private var disposed = false
    internal var capturing = false
        private set

    @Implementation
    fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {
        check(!disposed) { "capturer is disposed." }
        checkNotNull(observer) { "capturerObserver not set." }
    }

    @Implementation
    fun startCapture(width: Int, height: Int, framerate: Int) {
        check(!disposed) { "capturer is disposed." }
        capturing = true
    }

    @Implementation
    fun stopCapture() {
        capturing = false
    }

    @Implementation
    fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {
        check(!disposed) { "capturer is disposed." }
    }

    @Implementation
    fun dispose() {
        capturing = false
        disposed = true
    }
}

/**
 * The cameras of a device: the enumerator lists the cameras the system has (Robolectric's
 * CameraManager), and each capturer it makes is a camera that opens at once and produces no
 * frames. (WebRTC's Camera2 capturer needs a camera session that delivers frames.)
 */
@Implements(value = Camera2Enumerator::class, isInAndroidSdk = false)
class ShadowWebRtcCameraEnumerator {
    @RealObject
    private lateinit var real: Camera2Enumerator

    @Implementation
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        StandInCamera(real, name)
}

private class StandInCamera(private val enumerator: Camera2Enumerator, private var name: String) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    private var capturing = false
    private var disposed = false

    override fun initialize(helper: SurfaceTextureHelper?, context: Context?, observer: CapturerObserver?) {
        check(!disposed) { "capturer is disposed." }
        this.observer = observer
    }

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        check(!disposed && enumerator.deviceNames.contains(name)) { "Camera $name unavailable" }
        capturing = true
        observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) = Unit

    override fun dispose() {
        stopCapture()
        disposed = true
    }

    override fun isScreencast() = false

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        val names = enumerator.deviceNames
        if (names.size < 2) return handler?.onCameraSwitchError("No camera to switch to.") ?: Unit
        switchCamera(handler, names[(names.indexOf(name) + 1) % names.size])
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String) {
        if (cameraName !in enumerator.deviceNames) return handler?.onCameraSwitchError("Unknown camera $cameraName") ?: Unit
        name = cameraName
        handler?.onCameraSwitchDone(enumerator.isFrontFacing(cameraName))
    }
}
