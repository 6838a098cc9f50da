/*
 * Sizes and places the long-press focus of a chat bubble, which shows a reaction strip above the
 * bubble and an action sheet below it. messageFocusGeometry calls messageActionCap to limit the
 * sheet's height, then picks a scale and an offset for the bubble. focusedMessageBounds turns that
 * scale and offset into the bubble's on-screen rectangle. messageMenuColumns picks how many
 * columns the sheet needs to fit the height it was given. Every function only computes values and
 * keeps no state.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.unit.IntRect
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/** Keeps the focused row and the action sheet in the viewport's natural band. */
fun messageActionCap(
    sourceHeight: Int,
    viewportHeight: Int,
    reactionHeight: Int,
    gap: Int,
): Int {
    // Three gaps are taken off: above the reactions, between the reactions and the bubble, and
    // below the actions. The floor of 2 keeps both parts at least 1 pixel.
    val available = (viewportHeight - reactionHeight - gap * 3).coerceAtLeast(2)
    // The bubble keeps a reserve of its height grown by 2.5%, but never more than a sixth of the
    // band. For example, a 710 band with a 100-high bubble gives ceil(102.5) = 103, and 103 is
    // under 118.
    val sourceReserve = min(
        ceil(sourceHeight.coerceAtLeast(1) * 1.025f).toInt(),
        available / 6,
    ).coerceAtLeast(1)
    // With the numbers above, the cap is 710 - 103 = 607.
    return (available - sourceReserve).coerceAtLeast(1)
}

/**
 * Picks the fewest columns (at most three, limited by the width) whose rows fit in
 * the height; if none fits, uses the most columns available.
 */
fun messageMenuColumns(
    actionCount: Int,
    width: Int,
    height: Int,
    minimumColumnWidth: Int,
    rowHeight: Int,
    verticalPadding: Int,
): Int {
    // For example, a width of 300 with a minimum column width of 120 allows 2 columns.
    val availableColumns =
        (width / minimumColumnWidth.coerceAtLeast(1)).coerceIn(1, 3)
    // Row count is the ceiling of actions divided by columns. For example, 7 actions need 7 rows
    // in one column and 4 rows in two columns.
    return (1..availableColumns).firstOrNull { columns ->
        val rows = (actionCount + columns - 1) / columns
        rows * rowHeight + verticalPadding <= height
    } ?: availableColumns
}

/**
 * Anchors the focused bubble's right edge to its measured source, kept inside the
 * viewport, and clamps its bottom so the reactions fit above and the actions below.
 */
fun messageFocusGeometry(
    source: IntRect,
    viewport: IntRect,
    menuHeight: Int,
    reactionHeight: Int,
    gap: Int,
): MessageFocusGeometry {
    val available = (viewport.height - reactionHeight - gap * 3).coerceAtLeast(1)
    val actions = min(
        menuHeight,
        messageActionCap(source.height, viewport.height, reactionHeight, gap),
    ).coerceAtLeast(1)
    val sourceRoom = (available - actions).coerceAtLeast(1)
    // The upper bound is at least left + 1, so the range never inverts, even for a zero-width
    // viewport.
    val targetRight =
        source.right.coerceIn(viewport.left + 1, viewport.right.coerceAtLeast(viewport.left + 1))
    // The scale is never above 1.025. It shrinks when the bubble is taller than the room left
    // over, or wider than the space between the viewport's left edge and targetRight.
    val scale = min(
        1.025f,
        min(
            sourceRoom.toFloat() / source.height.coerceAtLeast(1),
            (targetRight - viewport.left).toFloat() / source.width.coerceAtLeast(1),
        ),
    )
    val minBottom = viewport.top + reactionHeight + gap * 2 + source.height * scale
    val maxBottom = viewport.bottom - gap - actions
    // If minBottom is above maxBottom, the lower bound is lowered to match, so coerceIn never gets
    // an inverted range and never throws. In that case the bubble sits at maxBottom, and the
    // actions keep their room.
    val targetBottom = source.bottom.toFloat()
        .coerceIn(minBottom.coerceAtMost(maxBottom.toFloat()), maxBottom.toFloat())
    return MessageFocusGeometry(scale, targetBottom - source.bottom, actions, (targetRight - source.right).toFloat())
}

/** Rounded outer envelope for a scaled bubble that keeps one measured bottom-right corner. */
fun focusedMessageBounds(
    source: IntRect,
    scale: Float,
    translationY: Float,
    translationX: Float = 0f,
): IntRect =
    IntRect(
        (source.right - source.width * scale + translationX).roundToInt(),
        (source.bottom - source.height * scale + translationY).roundToInt(),
        (source.right + translationX).roundToInt(),
        (source.bottom + translationY).roundToInt(),
    )
