/*
 * Wraps the long-press menu of a message, with its reaction bar and action list, in the glass
 * popup material. The class is itself a composable lambda that only forwards its geometry,
 * callbacks and state to popupContent, which does all layout. Sizes and positions come in
 * precomputed, and measured results go back out through onPopupBounds and onMeasuredHeight.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import kotlin.math.roundToInt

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
) {
    /**
     * Because invoke is composable, an instance can be handed over directly as popup content.
     */
    @Composable
    operator fun invoke() {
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

/**
 * The popup's reaction strip and action grid. Positions arrive in main-window space; once the
 * full-size box is laid out, its origin in that space is stored in [popupOriginState] and
 * reported through [onPopupBounds], and each panel is translated by its position minus that
 * origin. A tap outside the panels dismisses the menu; an action runs, then dismisses it.
 */
@Composable
private fun popupContent(
    mainWindowOrigin: Offset,
    onPopupBounds: (IntRect) -> Unit,
    onDismiss: () -> Unit,
    popupOriginState: MutableState<IntOffset?>,
    myReactions: Set<String>,
    progress: Float,
    enabled: Boolean,
    onReact: (String) -> Unit,
    reactionX: Int,
    reactionY: Int,
    density: Density,
    alignEnd: Boolean,
    source: IntRect,
    reactionWidth: Int,
    menuX: Int,
    menuY: Int,
    onMeasuredHeight: (Int) -> Unit,
    actionWidth: Int,
    reactionHeight: Int,
    actionCap: Int,
    actions: List<MessageContextAction>,
    columns: Int,
) {
    // Horizontal pivot fraction of a panel, pointing at the aligned source edge.
    fun pivotX(panelX: Int, panelWidth: Int): Float {
        val anchor = if (alignEnd) source.right else source.left
        return ((anchor - panelX).toFloat() / panelWidth.coerceAtLeast(1)).coerceIn(0f, 1f)
    }
    val columnCount = columns.coerceAtLeast(1)
    CompositionLocalProvider(LocalDensity provides density) {
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    val localOrigin = coordinates.localToWindow(Offset.Zero)
                    val rootOrigin = coordinates.localToRoot(Offset.Zero)
                    val offset = IntOffset(
                        x = (mainWindowOrigin.x + rootOrigin.x - localOrigin.x).roundToInt(),
                        y = (mainWindowOrigin.y + rootOrigin.y - localOrigin.y).roundToInt(),
                    )
                    popupOriginState.value = offset
                    onPopupBounds(
                        IntRect(
                            left = offset.x,
                            top = offset.y,
                            right = offset.x + coordinates.size.width,
                            bottom = offset.y + coordinates.size.height,
                        ),
                    )
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        ) {
            // Nothing is placed until the popup's origin is known.
            val origin = popupOriginState.value ?: return@Box
            QuickReactionStrip(
                selected = myReactions,
                progress = progress,
                enabled = enabled,
                onSelect = onReact,
                modifier = Modifier
                    .size(with(density) { reactionWidth.toDp() }, with(density) { reactionHeight.toDp() })
                    .graphicsLayer {
                        translationX = (reactionX - origin.x).toFloat()
                        translationY = (reactionY - origin.y).toFloat()
                        alpha = progress.coerceIn(0f, 1f)
                        scaleX = 0.86f + 0.14f * progress
                        scaleY = scaleX
                        transformOrigin = TransformOrigin(pivotX(reactionX, reactionWidth), 0.5f)
                    },
            )
            Column(
                Modifier
                    .width(with(density) { actionWidth.toDp() })
                    .heightIn(max = with(density) { actionCap.coerceAtLeast(1).toDp() })
                    .graphicsLayer {
                        translationX = (menuX - origin.x).toFloat()
                        translationY = (menuY - origin.y).toFloat()
                        alpha = progress.coerceIn(0f, 1f)
                        scaleX = 0.94f + 0.06f * progress
                        scaleY = scaleX
                        transformOrigin = TransformOrigin(pivotX(menuX, actionWidth), 0f)
                    }
                    .verticalScroll(rememberScrollState())
                    .onSizeChanged { onMeasuredHeight(it.height) },
            ) {
                actions.chunked(columnCount).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { action ->
                            MessageContextMenuItem(
                                action = action,
                                enabled = enabled,
                                compact = columnCount > 1,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    action.onClick()
                                    onDismiss()
                                },
                            )
                        }
                        // A short last row keeps the item width of full rows.
                        repeat(columnCount - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
