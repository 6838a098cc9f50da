/*
 * Renders a voice message as a play/pause button, a seekable waveform and a time label, all backed
 * by one ExoPlayer kept in Compose state and created on first use. Tapping the button builds and
 * prepares the player once, then toggles between play and pause. The playing flag drives a polling
 * loop that copies position and duration into state, and those values set the waveform progress
 * and the label. Dragging over the waveform seeks the same player. Changing the url or leaving
 * composition releases it.
 */
package ru.welvetec.android.ui.media

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import ru.welvetec.android.R
import ru.welvetec.android.ui.component.GlassIconButton
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

/** Голосовое сообщение: кнопка воспроизведения, волна уровней из [seed] с перемоткой и длительность. */
@Composable
fun VoiceNoteBody(
    url: String,
    seed: String,
    modifier: Modifier = Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    // Levels are recomputed only when seed changes, so the waveform shape stays the same across
    // recompositions.
    val levels = remember(seed) { seededLevels(seed) }
    var player by remember { mutableStateOf<ExoPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    // Keyed on url: a new url, or leaving composition, releases the current player and clears it,
    // so the next tap builds a fresh one.
    DisposableEffect(url) {
        onDispose {
            player?.release()
            player = null
            playing = false
        }
    }
    // Restarts whenever playing flips. The loop ends when playing becomes false or no player
    // exists.
    LaunchedEffect(playing) {
        while (playing) {
            val p = player ?: break
            positionMs = p.currentPosition
            val d = p.duration
            // Duration is stored only once the player reports a positive value, so durationMs
            // stays 0 until playback has been polled.
            if (d > 0) durationMs = d
            // At the end of the clip, state is reset and the player rewinds, so the next tap plays
            // from the start.
            if (!p.isPlaying && p.playbackState == Player.STATE_ENDED) {
                playing = false
                positionMs = 0L
                p.seekTo(0)
            }
            delay(60)
        }
    }
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlassIconButton(
            icon = ImageVector.vectorResource(if (playing) R.drawable.ic_mw_pause else R.drawable.ic_mw_play),
            contentDescription = stringResource(R.string.preview_voice),
            tint = colors.foreground,
            onClick = {
                val p = player ?: mediaPlayerBuilder(context).build().also {
                    // Runs only on the first tap: the item is set and prepared before play()
                    // below, and the player is kept in state for later taps, the polling loop and
                    // seeking.
                    it.setMediaItem(MediaItem.fromUri(WelveTecEndpoints.absolute(url)))
                    it.prepare()
                    player = it
                }
                if (playing) {
                    p.pause()
                    playing = false
                } else {
                    p.play()
                    playing = true
                }
            },
        )
        // Progress is position over duration. For example, 1500 ms of 6000 ms gives 0.25. Before a
        // duration is known, progress is 0.
        Waveform(
            levels = levels,
            progress = if (durationMs > 0) positionMs.toFloat() / durationMs.toFloat() else 0f,
            playedColor = colors.foreground,
            restColor = colors.mutedForeground,
            modifier = Modifier
                .width(160.dp)
                .height(26.dp)
                .pointerInput(url) {
                    // player and durationMs are read through state, so each drag event sees
                    // current values even though the input block is keyed only on url.
                    detectHorizontalDragGestures { change, _ ->
                        val p = player ?: return@detectHorizontalDragGestures
                        // Falls back to the player's own duration when polling has not stored one
                        // yet. An unknown duration is non-positive and skips the seek.
                        val d = if (durationMs > 0) durationMs else p.duration
                        if (d <= 0L) return@detectHorizontalDragGestures
                        // Drag x becomes a fraction of the waveform width, clamped to 0..1. For
                        // example, x 80 of width 160 on a 6000 ms clip seeks to 3000 ms.
                        val fraction = (change.position.x / size.width.toFloat()).coerceIn(0f, 1f)
                        val target = (d * fraction).toLong()
                        p.seekTo(target)
                        // positionMs is set directly so the waveform and label move even while
                        // paused, when no polling runs.
                        positionMs = target
                    }
                },
        )
        // Shows the position while playing or once any progress exists. Otherwise it shows the
        // stored duration, which is 0 before the first playback.
        Text(
            text = formatDuration(if (playing || positionMs > 0) positionMs else durationMs),
            fontSize = 11.sp,
            color = colors.mutedForeground,
        )
    }
}
