/*
 * Moves the content sideways through one Animatable that the offset modifier reads and the gesture
 * loop writes. Each gesture runs in order: first down, edge check, touch slop, drag tracking, then
 * a decision on the distance at release. Every write is launched on the composition scope, so the
 * pointer handler never waits on an animation.
 */
package ru.welvetec.android.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import ru.welvetec.core.designsystem.theme.WelveTecMotion

/**
 * A release must pass this fraction of the width. With a 1000 px width, 301 px completes and 300
 * px snaps back.
 */
private const val THRESHOLD = 0.30f

/**
 * Converted to pixels by density; at density 3 this is 108 px.
 */
private val EDGE = 36.dp

/**
 * Swipe-back: a left-edge horizontal drag slides the content right;
 * past [THRESHOLD] of the width it completes and invokes [onBack], else it
 * animates back. Only drags that start inside the leading [EDGE] engage,
 * so it never fights in-content horizontal scrolling.
 */
@Composable
fun SwipeToBack(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // The pointerInput block is keyed on Unit and never restarts, so the latest onBack is read
    // through this state.
    val currentOnBack = rememberUpdatedState(onBack)
    Box(
        modifier = modifier
            .fillMaxSize()
            .offset { IntOffset(offset.value.roundToInt(), 0) }
            .pointerInput(Unit) {
                val edgePx = EDGE.toPx()
                awaitEachGesture {
                    // Takes the down even when a child already consumed it, so edge swipes still
                    // start over clickable content.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Drags starting past the edge are ignored (normal scrolling).
                    if (down.position.x > edgePx) return@awaitEachGesture
                    var total = 0f
                    // This is null if the pointer lifts or is consumed before slop.
                    val slop = awaitHorizontalTouchSlopOrCancellation(down.id) { change, over ->
                        total = over.coerceAtLeast(0f)
                        change.consume()
                    }
                    if (slop == null) return@awaitEachGesture
                    scope.launch { offset.snapTo(total) }
                    horizontalDrag(slop.id) { change ->
                        total = (total + change.positionChange().x).coerceAtLeast(0f)
                        change.consume()
                        scope.launch { offset.snapTo(total) }
                    }
                    // Read at release, so the threshold uses the current width.
                    val width = size.width.toFloat()
                    if (total > width * THRESHOLD) {
                        scope.launch {
                            offset.animateTo(width, tween(160, easing = FastOutLinearInEasing))
                            // Called only after the slide-out finishes.
                            currentOnBack.value()
                        }
                    } else {
                        scope.launch {
                            offset.animateTo(0f, WelveTecMotion.fling())
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
