/*
 * Keeps at most one player for a shared video and one for shared music. Each player is created on
 * first use and reused until it is stopped. watch and music load a new media item only when the
 * incoming id differs from the remembered one. Both then pass through sync, which seeks on a new
 * item or on drift, and sets play or pause. syncWatch corrects position without loading anything.
 * The stop methods release a player and clear its id, so the next call builds a fresh one.
 */
package ru.welvetec.android.ui.voice

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

class VoiceSharedPlayback(private val context: Context, private val onError: () -> Unit) {
    private var watch: ExoPlayer? = null
    private var music: ExoPlayer? = null
    private var watchId: String? = null
    private var musicId: String? = null

    val watchPlayer: ExoPlayer? get() = watch
    val musicPlayer: ExoPlayer? get() = music

    /**
     * Builds a player for media audio. The false flag leaves audio focus unmanaged, playback
     * pauses when output becomes noisy, and a network wake lock is held; any playback error is
     * forwarded to onError.
     */
    private fun player() = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            false
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build().apply {
            addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) = onError()
            })
        }

    fun watch(state: VoiceWatchState, url: String) {
        val target = watch ?: player().also { watch = it }
        // Comparing ids keeps repeated updates for the same video from reloading and restarting
        // it.
        val changed = watchId != state.videoId
        if (changed) {
            watchId = state.videoId
            target.setMediaItem(
                MediaItem.Builder()
                    .setMediaId(state.videoId ?: "")
                    .setUri(url)
                    .build()
            )
            target.prepare()
        }
        sync(target, VoiceSharedProtocol.watchPosition(state), state.paused, changed)
    }

    fun syncWatch(state: VoiceWatchState): Boolean {
        // Returns false when there is no player or it holds a different video, so the caller can
        // load the URL through watch instead.
        val value = watch?.takeIf { watchId == state.videoId } ?: return false
        sync(value, VoiceSharedProtocol.watchPosition(state), state.paused, false)
        return true
    }

    fun music(state: VoiceMusicState) {
        // An unacceptable URL returns before any player is created or changed.
        val url = VoiceSharedProtocol.mediaUrl(state.track.audioUrl) ?: return
        val target = music ?: player().also { music = it }
        val changed = musicId != state.track.id
        if (changed) {
            musicId = state.track.id
            target.setMediaItem(MediaItem.fromUri(url))
            target.prepare()
        }
        sync(target, state.positionMs, state.paused, changed)
    }

    private fun sync(target: ExoPlayer, position: Long, paused: Boolean, changed: Boolean) {
        // Small drift is tolerated: player at 10000 and target 11000 differ by 1000, so no seek; a
        // target of 11500 differs by 1500 and seeks.
        if (changed || abs(target.currentPosition - position) > 1_200) {
            target.seekTo(position.coerceAtLeast(0))
        }
        target.playWhenReady = !paused
    }

    fun silence(deafened: Boolean) {
        // Muting by volume keeps both players running, so their positions stay in step.
        watch?.volume = if (deafened) 0f else 1f
        music?.volume = if (deafened) 0f else 1f
    }

    fun stopWatch() {
        watch?.release()
        // Clearing the id with the player makes the next watch call treat any video as changed and
        // load it.
        watch = null
        watchId = null
    }

    fun stopMusic() {
        music?.release()
        music = null
        musicId = null
    }

    fun stop() {
        stopWatch()
        stopMusic()
    }
}
