/*
 * Adapts the shared edgeFade modifier for chat by passing the top fade size as both the first and
 * third arguments, and forwarding the other settings unchanged.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import ru.welvetec.android.ui.component.edgeFade

fun Modifier.chatEdgeFade(
    top: Dp,
    bottom: Dp,
    clearance: Dp,
    background: Color? = null,
    protectedBounds: () -> Rect? = { null }
): Modifier = edgeFade(
    top,
    bottom,
    top,
    clearance,
    background,
    protectedBounds
)
