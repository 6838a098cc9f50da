package ru.welvetec.android.ui.media

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * A press on the outer ring of the circle seeks playback to the angle under the pointer
 * and keeps seeking while that pointer is dragged; presses near the centre are ignored.
 */
internal suspend fun AwaitPointerEventScope.circleVideoPointerLoop(
    context: Context,
    player: MutableState<ExoPlayer?>,
    source: String,
    hasFrame: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    started: MutableState<Boolean>,
    positionMs: MutableLongState,
    surface: MutableState<PlayerView?>,
    durationMs: MutableLongState,
) {
    while (true) {
        val event = awaitPointerEvent()
        val press = event.changes.firstOrNull { it.pressed } ?: continue
        val cx = size.width / 2f
        val cy = size.height / 2f
        val radius = minOf(size.width, size.height) / 2f
        val distance = (press.position - Offset(cx, cy)).getDistance()
        // Inner presses are not consumed, so other handlers on this node still receive them.
        if (distance < RING_INNER_EDGE * radius) {
            continue
        }
        press.consume()
        val activePlayer = ensurePlayer(context, player, source, hasFrame, playing, started, positionMs, surface)
        val pointerId = press.id
        var point = press
        while (point.pressed) {
            val fraction = ringFraction(point.position, Offset(cx, cy))
            // The stored duration wins; if neither it nor the player's duration is positive,
            // nothing is seeked.
            val total = durationMs.longValue.takeIf { it > 0L } ?: activePlayer.duration
            if (total > 0L) {
                // With a 60000 ms total and a fraction of 0.25, playback jumps to 15000 ms.
                val target = (total * fraction).toLong()
                activePlayer.seekTo(target)
                positionMs.longValue = target
                durationMs.longValue = total
            }
            // Dragging ends once an event no longer reports the original pointer.
            val moved = awaitPointerEvent().changes.firstOrNull { it.id == pointerId } ?: break
            point = moved
            point.consume()
        }
    }
}

/** The current player, created and prepared for [source] on first use. */
private fun ensurePlayer(
    context: Context,
    player: MutableState<ExoPlayer?>,
    source: String,
    hasFrame: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    started: MutableState<Boolean>,
    positionMs: MutableLongState,
    surface: MutableState<PlayerView?>,
): ExoPlayer = player.value ?: mediaPlayerBuilder(context).build().also { created ->
    player.value = created
    created.addListener(object : Player.Listener {
        override fun onRenderedFirstFrame() {
            // A late callback from a released or replaced player fails the identity check.
            if (player.value === created) hasFrame.value = true
        }

        override fun onPlayerError(error: PlaybackException) {
            if (player.value !== created) return
            // Back to the poster: playback state cleared, the player detached and released.
            playing.value = false
            started.value = false
            hasFrame.value = false
            positionMs.longValue = 0L
            player.value = null
            surface.value?.player = null
            created.release()
        }
    })
    created.setMediaItem(MediaItem.fromUri(source))
    created.repeatMode = Player.REPEAT_MODE_OFF
    created.prepare()
}
