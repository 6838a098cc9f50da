/*
 * Renders a list row whose content slides left over a fixed-width action panel, all driven by one
 * Animatable pixel offset. Drag deltas move the offset within the range from minus the panel width
 * to zero. On release, a velocity-and-distance check picks open or closed, then animates or snaps
 * there depending on the motion setting. The actions are composed only while the offset is
 * negative.
 */
package ru.welvetec.android.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled

/** Скорость (px/с) выше которой свайп считается флингом и открывает или
 * закрывает панель независимо от пройденной дистанции. */
private const val FLICK_VELOCITY = 550f

/**
 * Строка списка со скрытым действием, проявляемым свайпом влево:
 * [actions] лежит справа фиксированной панелью [actionWidth]×[actionCount],
 * поверх едет [content]. Отпускание дальше половины панели открывает её,
 * иначе закрывает. Свайп влево быстрее [FLICK_VELOCITY] px/с открывает панель
 * даже с малым перемещением, вправо — закрывает. Смена ненулевого [closeKey]
 * закрывает открытую панель.
 */
@Composable
fun SwipeableRow(
    modifier: Modifier = Modifier,
    actionWidth: Dp = 76.dp,
    actionCount: Int = 2,
    closeKey: Any? = null,
    actions: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Panel width in pixels. For example, 76dp × 2 at density 2 gives 304px.
    val maxReveal = with(density) { (actionWidth * actionCount).toPx() }
    val offset = remember { Animatable(0f) } // 0 = закрыто, -maxReveal = открыто
    val scope = rememberCoroutineScope()
    // derivedStateOf makes recomposition happen only when the sign flips, not on every pixel of
    // drag.
    val showingActions by remember { derivedStateOf { offset.value < 0f } }
    val motionOn = LocalMotionEnabled.current

    // Re-runs when closeKey or motionOn changes. A row already at 0, or a null key, leaves the
    // offset untouched.
    LaunchedEffect(closeKey, motionOn) {
        if (closeKey != null && offset.value != 0f) {
            if (motionOn) {
                offset.animateTo(0f, WelveTecMotion.standard())
            } else {
                offset.snapTo(0f)
            }
        }
    }

    Box(modifier.fillMaxWidth()) {
        // The actions are left out of composition entirely while closed, so they cannot be seen or
        // tapped behind the content.
        if (showingActions) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                Row(
                    Modifier.width(actionWidth * actionCount).fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                ) { actions() }
            }
        }
        // Each delta snaps directly, clamped. With maxReveal 304, an offset of -100 plus a delta
        // of -250 gives -350, which is clamped to -304.
        val dragState = rememberDraggableState { delta ->
            scope.launch { offset.snapTo((offset.value + delta).coerceIn(-maxReveal, 0f)) }
        }
        Box(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = { velocity ->
                        val open = velocity < -FLICK_VELOCITY ||
                            (velocity <= FLICK_VELOCITY && abs(offset.value) > maxReveal / 2)
                        val target = if (open) -maxReveal else 0f
                        if (motionOn) {
                            // Passing the release velocity lets the animation continue the
                            // finger's motion instead of starting from rest.
                            offset.animateTo(target, WelveTecMotion.fling(), initialVelocity = velocity)
                        } else {
                            offset.snapTo(target)
                        }
                    },
                ),
        ) {
            content()
        }
    }
}
