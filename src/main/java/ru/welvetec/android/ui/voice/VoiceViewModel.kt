/*
 * Exposes voice-session state and actions to the UI by forwarding each call to the injected
 * VoiceSession, keeping no state of its own. State is taken from the session once, while routing,
 * the watch player and the EGL context are fetched again on every read. Screen sharing is a
 * two-step exchange: a key is requested first and then handed back together with the projection
 * result.
 */
package ru.welvetec.android.ui.voice

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.media3.exoplayer.ExoPlayer
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import org.webrtc.EglBase
import ru.welvetec.android.ui.call.CommunicationRouting
import ru.welvetec.core.model.Channel

/**
 * Thin bridge over [VoiceSession]; this ViewModel only exposes UI intents.
 */
@HiltViewModel
class VoiceViewModel @Inject constructor(private val voice: VoiceSession) : ViewModel() {
    /**
     * Assigned once at construction, so this is the session's own flow instance, not a copy.
     */
    val state: StateFlow<VoiceUiState> = voice.state
    internal val routing: CommunicationRouting get() = voice.routing
    /**
     * A getter rather than a stored value, so it can turn null or change between reads; callers
     * should not cache it.
     */
    val watchPlayer: ExoPlayer? get() = voice.watchPlayer
    val eglContext: EglBase.Context? get() = voice.eglContext
    fun join(groupId: String, channel: Channel) = voice.join(groupId, channel)
    fun updateChannel(channel: Channel) = voice.updateChannel(channel)
    fun toggleMute() = voice.toggleMute()
    fun toggleDeafen() = voice.toggleDeafen()
    internal fun listenerAudio(userId: String): ParticipantAudio = voice.listenerAudio(userId)
    /**
     * The save flag is passed through unchanged; the session decides what it affects.
     */
    internal fun updateListenerAudio(userId: String, audio: ParticipantAudio, save: Boolean) =
        voice.updateListenerAudio(userId, audio, save)
    /**
     * A null error is the default when no reason is supplied.
     */
    fun leave(error: String? = null) = voice.leave(error)
    /**
     * The returned key, which may be null, is meant to be passed back to projectionResult along
     * with the Intent that the screen-capture flow returns.
     */
    fun projectionKey(): VoiceSessionKey? = voice.requestScreenShare()
    fun projectionResult(key: VoiceSessionKey?, data: Intent?) = voice.projectionResult(key, data)
    fun stopScreenShare() = voice.stopScreenShare()
    fun toggleCamera() = voice.toggleCamera()
    fun startWatch(url: String) = voice.startWatch(url)
    fun toggleWatching() = voice.toggleWatching()
    fun toggleWatchPlayback() = voice.toggleWatchPlayback()
    fun seekWatch(position: Long) = voice.seekWatch(position)
    fun stopWatch() = voice.stopWatch()
    fun loadMusic() = voice.loadMusic()
    fun chooseMusic(trackId: String) = voice.chooseMusic(trackId)
    fun toggleListening() = voice.toggleListening()
    fun toggleMusicPlayback() = voice.toggleMusicPlayback()
    fun musicNext() = voice.musicNext()
    fun musicQueue(id: String, remove: Boolean) = voice.musicQueue(id, remove)
    fun musicReview(id: String, accept: Boolean) = voice.musicReview(id, accept)
    fun stopMusic() = voice.stopMusic()

    companion object {
        const val ERROR_KICKED = "@voice-kicked"
        const val ERROR_DISCONNECTED = "@voice-disconnected"
        const val ERROR_REPLACED = "@voice-replaced"
        const val ERROR_SHARED = "@voice-shared"
        const val ERROR_AUDIO_FOCUS = "@voice-audio-focus"
        const val ERROR_FORCE_MUTE = "@voice-force-mute"
        const val ERROR_ROLE = "@voice-role"
        const val ERROR_BACKGROUND = "@voice-background"
        const val ERROR_JOIN = "@voice-join"
        const val ERROR_MEDIA = "@voice-media"
        const val ERROR_PROJECTION = "@voice-projection"
    }
}
