/*
 * Wraps the long-press menu of a message, with its reaction bar and action list, in the glass
 * popup material. The class is itself a composable lambda that only forwards its geometry,
 * callbacks and state to popupContent, which does all layout. Sizes and positions come in
 * precomputed, and measured results go back out through onPopupBounds and onMeasuredHeight.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

import ru.welvetec.android.ui.component.GlassPopupMaterial

/**
 * Оборачивает содержимое long-press меню сообщения (панели реакций и действий)
 * в стеклянный материал всплывающего окна.
 */
internal class MessageContextMenuContent(
    private val mainWindowOrigin: Offset,
    private val onPopupBounds: (IntRect) -> Unit,
    private val onDismiss: () -> Unit,
    private val popupOriginState: MutableState<IntOffset?>,
    private val myReactions: Set<String>,
    private val progress: Float,
    private val enabled: Boolean,
    private val onReact: (String) -> Unit,
    private val reactionX: Int,
    private val reactionY: Int,
    private val density: Density,
    private val alignEnd: Boolean,
    private val source: IntRect,
    private val reactionWidth: Int,
    private val menuX: Int,
    private val menuY: Int,
    private val onMeasuredHeight: (Int) -> Unit,
    private val actionWidth: Int,
    private val reactionHeight: Int,
    private val actionCap: Int,
    private val actions: List<MessageContextAction>,
    private val columns: Int,
) : @Composable () -> Unit {
    /**
     * Because invoke is composable, an instance can be handed over directly as popup content.
     */
    @Composable
    override fun invoke() {
    // popupContent is called inside GlassPopupMaterial, so the reactions and actions are drawn on
    // that material's surface.
    GlassPopupMaterial {
        // Arguments are passed in constructor order. Many share Int types (reactionX, menuX,
        // actionWidth, actionCap), so a reordering on either side would swap values without a
        // compile error.
        popupContent(
            mainWindowOrigin,
            onPopupBounds,
            onDismiss,
            popupOriginState,
            myReactions,
            progress,
            enabled,
            onReact,
            reactionX,
            reactionY,
            density,
            alignEnd,
            source,
            reactionWidth,
            menuX,
            menuY,
            onMeasuredHeight,
            actionWidth,
            reactionHeight,
            actionCap,
            actions,
            columns,
        )
    }
    }
}
