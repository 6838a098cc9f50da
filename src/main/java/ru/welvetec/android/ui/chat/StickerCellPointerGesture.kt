/*
 * The first down is consumed so outer handlers do not act on it. The code then waits for a long
 * press. Callbacks arrive as State, so the gesture calls the latest lambdas even after
 * recomposition.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import ru.welvetec.core.network.api.StickerItem

// Тап = отправить стикер, удержание = показать превью, пока палец прижат.
internal suspend fun AwaitPointerEventScope.stickerCellPointerGesture(
    sticker: StickerItem,
    send: State<() -> Unit>,
    preview: State<(StickerItem?) -> Unit>,
    previewAt: State<(Offset) -> Unit>,
    bounds: MutableState<Rect>,
) {
    val down = awaitFirstDown()
    down.consume()
    // Null means the pointer lifted or was cancelled before the long-press timeout.
    val heldChange = this.awaitLongPressOrCancellation(down.id)
    if (heldChange == null) {
        val up = currentEvent.changes.firstOrNull { it.id == down.id }
        // A pointer that is still pressed, such as a cancelled one, or a change already consumed
        // by another handler does not send.
        if (up != null && !up.pressed && !up.isConsumed) {
            val local = Rect(0f, 0f, size.width.toFloat(), size.height.toFloat())
            // The cell's own size gives a rect in local coordinates, so a finger released after
            // sliding off the cell does not send.
            if (local.contains(up.position)) {
                up.consume()
                send.value()
            }
        }
        return
    }
    try {
        preview.value(sticker)
        // Позиция пальца переводится из координат ячейки в координаты её границ.
        var event = awaitPointerEvent()
        while (true) {
            // The loop ends when the tracked pointer no longer appears in an event.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            change.consume()
            if (!change.pressed) break
            // For example, with the cell's top-left at (100, 400) and the finger at (20, 30), the
            // reported point is (120, 430).
            previewAt.value(bounds.value.topLeft + change.position)
            event = awaitPointerEvent()
        }
    } finally {
        // The preview is cleared on release, on a break, and on coroutine cancellation.
        preview.value(null)
    }
}
