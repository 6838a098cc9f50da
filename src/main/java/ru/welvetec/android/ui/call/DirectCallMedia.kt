/*
 * Builds the WebRTC media stack for a direct call: an EGL context, an audio device module, a peer
 * connection factory built on both, and a microphone track created at construction. A camera
 * capture is optional, can be replaced later, and backs the camera property; close tears
 * everything down.
 */
package ru.welvetec.android.ui.call

import android.content.Context
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnectionFactory
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class DirectCallMedia(private val context: Context) {
    val egl: EglBase
    val module: JavaAudioDeviceModule
    val factory: PeerConnectionFactory
    private val audioSource: AudioSource
    val microphone: AudioTrack
    private var capture: RtcCamera? = null

    val camera: VideoTrack? get() = capture?.track

    init {
        // Global WebRTC initialization must run before the factory is built below.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        egl = EglBase.create()
        module = JavaAudioDeviceModule.builder(context).createAudioDeviceModule()
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        audioSource = factory.createAudioSource(MediaConstraints())
        microphone = factory.createAudioTrack("call-mic", audioSource)
    }

    /**
     * Starts the new capture before closing the previous one, so a failed start keeps any running
     * camera and returns false.
     */
    fun startCamera(): Boolean {
        val next = RtcCamera(context, factory, egl.eglBaseContext, "call-camera")
        return try {
            next.start()
            runCatching { capture?.close() }
            capture = next
            true
        } catch (e: Exception) {
            runCatching { next.close() }
            false
        }
    }

    fun setCameraEnabled(enabled: Boolean): Boolean =
        capture?.setEnabled(enabled) == true

    fun switchCamera() {
        capture?.switchCamera()
    }

    /**
     * Releases in dependency order: the tracks and source first, then the factory, then the audio
     * module and EGL context it was built on.
     */
    fun close() {
        microphone.setEnabled(false)
        capture?.close()
        microphone.dispose()
        audioSource.dispose()
        factory.dispose()
        module.release()
        egl.release()
    }
}
