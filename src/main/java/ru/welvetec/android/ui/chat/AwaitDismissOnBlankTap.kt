package ru.welvetec.android.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Наблюдатель за тапом по пустому месту списка сообщений: вызывает [onDismiss], только если жест
 * завершился без движения. Слушает Final-проход, поэтому уже поглощённое нажатие сразу прерывает
 * ожидание, а поглощение тача дочерним элементом, сдвиг дальше touchSlop или второй палец
 * считаются движением, и закрытия не происходит.
 */
internal suspend fun AwaitPointerEventScope.awaitDismissOnBlankTap(onDismiss: () -> Unit) {
    // Accepting consumed presses lets the next line abandon this gesture instead of waiting for a
    // later unconsumed one.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
    if (down.isConsumed) return
    var moved = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Final)
        val isTouchSlop =
            event.changes.size != 1 || event.changes.any { it.isConsumed || (it.position - down.position).getDistance() > viewConfiguration.touchSlop }
        // Once set, moved stays true, so drifting past touchSlop and back still cancels the
        // dismiss.
        if (isTouchSlop) moved = true
        // Ends only after every pointer is lifted.
        if (event.changes.none { it.pressed }) break
    }
    if (!moved) onDismiss()
}
