/*
 * Renders a round video that shows a thumbnail until it is tapped, then plays it in place with an
 * ExoPlayer and draws a progress ring around it. State for the player, its view, playback flags,
 * position and duration is remembered per resolved source, so a new source starts again from the
 * poster. Taps go to the play/pause toggle or to the caller's callbacks, and presses on the ring
 * band seek. A 50 ms poll loop feeds position and duration into the ring and the time label, and
 * it sends the body back to the poster when playback ends. ringFraction turns a touch point into a
 * fraction of the ring for seeking.
 */
package ru.welvetec.android.ui.media

import android.view.LayoutInflater
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.network.WelveTecEndpoints

// Scale of the circle before playback has started.
private const val IDLE_SCALE = 0.86f
/** Taps closer to the centre than this fraction of the radius toggle playback once started. */
internal const val RING_INNER_EDGE = 0.68f
/**
 * Two pi as a Float. It is used both to turn progress into a handle angle and to normalise atan2
 * results into 0 to 1.
 */
private const val TWO_PI = 6.2831855f

/**
 * Round video ("кружок"): a circular player that shows a thumbnail until tapped, then plays
 * in place. It idles at [IDLE_SCALE] and grows to the full [diameter] once started.
 *
 * A progress ring tracks playback; once started in [interactive] mode a handle on the ring
 * marks the position and pressing on the ring seeks, while a tap near the centre toggles
 * play/pause. With [interactive] = false taps are forwarded to [onClick] and playback is paused.
 */
@Suppress("FunctionNaming")
@Composable
fun CircleVideoBody(
    url: String,
    modifier: Modifier = Modifier,
    diameter: Dp = 252.dp,
    interactive: Boolean = true,
    onClick: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    resolveUrl: (String) -> String = WelveTecEndpoints::absolute,
) {
    val colors = WelveTecThemeTokens.colors
    val context = LocalContext.current
    val source = remember(url, resolveUrl) { resolveUrl(url) }
    var player by remember(source) { mutableStateOf<ExoPlayer?>(null) }
    var surface by remember(source) { mutableStateOf<PlayerView?>(null) }
    var playing by remember(source) { mutableStateOf(false) }
    var started by remember(source) { mutableStateOf(false) }
    var hasFrame by remember(source) { mutableStateOf(false) }
    var positionMs by remember(source) { mutableLongStateOf(0L) }
    var durationMs by remember(source) { mutableLongStateOf(0L) }
    val latestOnClick = rememberUpdatedState(onClick)
    val latestOnLongClick = rememberUpdatedState(onLongClick)

    // Clears the state field before releasing, so that listener callbacks from this player fail
    // their identity check and are ignored. It also detaches the view so the surface does not keep
    // a released player.
    fun releasePlayer() {
        val active = player
        player = null
        surface?.player = null
        active?.release()
    }

    // Resets every flag the UI reads: hasFrame brings the thumbnail back, started shrinks the
    // circle to idle scale and turns scrubbing off, and playing=false ends the poll loop.
    fun returnToPoster() {
        playing = false
        started = false
        hasFrame = false
        positionMs = 0L
        releasePlayer()
    }

    /** Returns the current player, creating and preparing one for [source] on first use. */
    fun ensurePlayer(): ExoPlayer {
        // The listener checks player === created, so events from a player that has since been
        // released or replaced cannot change the state of the current one.
        return player ?: mediaPlayerBuilder(context).build().also { created ->
            player = created
            created.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    if (player === created) {
                        hasFrame = true
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (player === created) {
                        returnToPoster()
                    }
                }
            })
            created.setMediaItem(MediaItem.fromUri(source))
            created.repeatMode = Player.REPEAT_MODE_OFF // the poll loop returns to the poster at the end
            // Preparing starts loading here, but playback only begins when toggle calls play.
            created.prepare()
        }
    }

    /** Plays or pauses, creating the player on the first tap. */
    fun toggle() {
        // The first tap creates and prepares the player. started stays true after a pause, so the
        // ring remains scrubbable and the centre remains a pause/play tap.
        val active = ensurePlayer()
        if (playing) {
            active.pause()
            playing = false
        } else {
            active.play()
            playing = true
            started = true
        }
    }

    // When the enclosing bubble owns the tap (interactive = false), stop any running playback.
    LaunchedEffect(interactive) {
        // This only pauses: started and the player are kept, so the current frame and position
        // stay on screen.
        if (!interactive && playing) {
            player?.pause()
            playing = false
        }
    }
    // Release the player when the source changes or the body leaves composition.
    DisposableEffect(source) {
        // Because the effect is keyed on source, the old player is released before the state
        // remembered for the new source takes over.
        onDispose { releasePlayer() }
    }
    // Poll position and duration while playing; return to the poster once playback ends.
    LaunchedEffect(source, playing) {
        // The effect is keyed on playing, so setting playing=false (on pause or in returnToPoster)
        // ends this loop, and a later play starts a new one.
        while (playing) {
            val active = player ?: break
            positionMs = active.currentPosition
            // A duration that is not yet known is not positive, so the last known value is kept
            // instead of being overwritten.
            if (active.duration > 0L) {
                durationMs = active.duration
            }
            if (active.playbackState == Player.STATE_ENDED) {
                returnToPoster()
            }
            delay(50L)
        }
    }

    // When motion is disabled, snap jumps straight to the target scale.
    val scaleSpec: AnimationSpec<Float> =
        if (LocalMotionEnabled.current) WelveTecMotion.standard() else snap()
    val scale by animateFloatAsState(
        targetValue = if (started) 1f else IDLE_SCALE,
        animationSpec = scaleSpec,
        label = "circleScale",
    )
    val scrubbable = interactive && started

    Box(
        modifier = modifier
            .size(diameter)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(source, started, interactive) {
                // The radius comes from the shorter side. For the default 252 dp, the radius is
                // 126 dp and the centre zone is 0.68 × 126 ≈ 85.7 dp.
                val radius = min(size.width, size.height) / 2f
                val centre = Offset(size.width / 2f, size.height / 2f)
                detectTapGestures(
                    onLongPress = { latestOnLongClick.value?.invoke() },
                    onTap = { position ->
                        if (!interactive) {
                            latestOnClick.value?.invoke()
                        } else if (!started) {
                            toggle()
                        } else if ((position - centre).getDistance() < RING_INNER_EDGE * radius) {
                            toggle()
                        }
                    },
                )
            }
            .pointerInput(source, scrubbable) {
                // The key includes scrubbable, so this block restarts and starts listening as soon
                // as playback has started in interactive mode.
                if (!scrubbable) return@pointerInput
                awaitPointerEventScope {
                    val centre = Offset(size.width / 2f, size.height / 2f)
                    val radius = min(size.width, size.height) / 2f
                    while (true) {
                        val change = awaitPointerEvent().changes.firstOrNull() ?: continue
                        // Every pressed event counts, including moves, so dragging along the ring
                        // keeps seeking. Nothing happens until a positive duration is known.
                        if (!change.pressed || durationMs <= 0L) continue
                        // Only the ring band seeks; the centre stays a play/pause tap.
                        if ((change.position - centre).getDistance() < RING_INNER_EDGE * radius) continue
                        // For example, a press directly right of the centre gives 0.25, and with a
                        // duration of 20000 ms that seeks to 5000 ms.
                        val target = (ringFraction(change.position, centre) * durationMs).toLong()
                        ensurePlayer().seekTo(target)
                        // The position is set at once, so the ring and handle jump to the target
                        // before the next poll.
                        positionMs = target
                        change.consume()
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(colors.muted)
                .testTag("circle-video-surface"),
            contentAlignment = Alignment.TopStart,
        ) {
            // The local copy of the state allows a smart cast and passes one fixed player to
            // update.
            val player = player
            if (player != null) {
                // The view is made non-focusable and non-clickable so that it does not take the
                // gestures the Compose modifiers handle. It is stored in surface so releasePlayer
                // can detach it.
                AndroidView(
                    factory = { viewContext ->
                        (LayoutInflater.from(viewContext).inflate(R.layout.circle_video_player, null, false) as PlayerView).also {
                            it.isFocusable = false
                            it.isClickable = false
                            surface = it
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { view ->
                        view.player = null
                        if (surface === view) surface = null
                    },
                    update = { it.player = player },
                )
            }

            // The thumbnail covers the video until the first frame is rendered, and it comes back
            // after returnToPoster.
            if (!hasFrame) {
                VideoThumbnail(
                    source,
                    null,
                    Modifier.fillMaxSize(),
                    ContentScale.Crop,
                )
            }
        }

        // Progress ring: a faint base track plus the filled progress, with a handle when scrubbable.
        val progress = if (durationMs > 0) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
        } else 0f
        // For example, a position of 3000 ms in a 12000 ms clip gives progress 0.25, which is a
        // 90° sweep from the top.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokePx = 5.dp.toPx()
            // The arcs are inset by half the stroke, so the full stroke width stays inside the
            // canvas.
            val inset = strokePx / 2f
            val ringSize = Size(this.size.width - strokePx, this.size.height - strokePx)
            drawArc(
                color = Color.White.copy(alpha = 0.16f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = ringSize,
                style = Stroke(width = strokePx, cap = StrokeCap.Round),
            )
            // The filled arc is skipped at zero, so a round cap does not draw a dot at the top.
            if (progress > 0f) {
                drawArc(
                    color = colors.primary,
                    startAngle = -90f,
                    sweepAngle = progress * 360f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = ringSize,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round),
                )
            }
            // Scrub handle at the current progress, on the ring — only when scrubbable.
            if (scrubbable) {
                // Using sin for x and minus cos for y puts 0 at the top and goes clockwise,
                // matching the arcs. Progress 0.25 places the handle at the right edge.
                val angle = progress * TWO_PI
                val handleRadius = (min(this.size.width, this.size.height) - strokePx) / 2f
                val handle = Offset(
                    x = this.size.width / 2f + sin(angle) * handleRadius,
                    y = this.size.height / 2f - cos(angle) * handleRadius,
                )
                drawCircle(color = Color.White, radius = 9.dp.toPx(), center = handle)
                drawCircle(color = colors.background, radius = 3.5.dp.toPx(), center = handle)
            }
        }

        // The play icon shows whenever playback is paused or idle.
        if (!playing) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_play),
                contentDescription = null,
                modifier = Modifier.size(46.dp),
                tint = Color.White,
            )
        }
        if (durationMs > 0) {
            Text(
                text = formatDuration(if (!playing && positionMs <= 0L) durationMs else positionMs),
                modifier = Modifier.align(Alignment.BottomCenter),
                color = Color.White,
                fontSize = 11.sp,
            )
        }
    }
}

/** Fraction of the way around the ring at [p] (0 = top, increasing clockwise). */
internal fun ringFraction(p: Offset, center: Offset): Float {
    // With dy flipped and the arguments swapped, atan2(dx, dy) measures clockwise from straight
    // up.
    val dx = p.x - center.x
    val dy = center.y - p.y // flip so 0° is up, angles increase clockwise
    var angle = atan2(dx, dy)
    // Negative angles come from the left half. For example, a point directly left gives −π/2,
    // which becomes 3π/2, so the result is 0.75.
    if (angle < 0f) angle += TWO_PI
    return (angle / TWO_PI).coerceIn(0f, 1f)
}
