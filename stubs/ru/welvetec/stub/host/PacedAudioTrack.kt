// Host stand-in for the device's audio output. Robolectric's AudioTrack counts every frame written
// as played at once, so a player under test races through a track in a moment. This one plays as
// a device does: its playback head moves with the (Robolectric) clock while the track plays, stops
// while it is paused or has run out of written frames (after stop() it plays out what was
// written), and starts again at 0 after a flush.
// Tests that play audio use it with @Config(shadows = [PacedAudioTrack::class]).
package ru.welvetec.stub.host

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack

    /** Frames played before the current run, and when the current run began (null: not running). */
    private var playedFrames = 0L
    private var runningSince: Long? = null

    @Implementation
    override fun play() {
        super.play()
        if (runningSince == null) runningSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    protected fun native_pause() {
        playedFrames = head()
        runningSince = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedFrames = 0
        if (runningSince != null) runningSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = head().toInt()

    /** The frames played so far: never more than were written (an underrun holds the head there). */
    private fun head(): Long {
        val written = super.getPlaybackHeadPosition().toLong()
        val since = runningSince ?: return minOf(playedFrames, written)
        val now = SystemClock.elapsedRealtime()
        val frames = playedFrames + (now - since) * track.sampleRate / 1000
        if (frames <= written) return frames
        playedFrames = written
        runningSince = now
        return written
    }
}
