/*
 * Shows a message context popup: a full-size backdrop that dismisses on tap, a reactions strip
 * above the source rectangle, and a scrollable action list below it. The outer box's layout
 * callback finds the popup's top-left in main-window coordinates, stores it in popupOrigin and
 * reports the popup bounds. Both panels compute their place in main-window coordinates, then
 * subtract popupOrigin to turn that into popup-local offsets. glassMenuX sets each panel's x and
 * its scale pivot, and progress drives fade, scale and slide together.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.geometry.isFinite
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes

/**
 * popupOrigin is written by the backdrop's layout callback and read inside the offset lambdas,
 * which run at placement, so the panels use the latest origin rather than the value at
 * composition.
 */
private class GlassMenuContent(
    private val mainWindowOrigin: Offset,
    private val onPopupBounds: (IntRect) -> Unit,
    private val onDismiss: () -> Unit,
    private val popupOrigin: MutableState<IntOffset>,
    private val alignEnd: Boolean,
    private val source: IntRect,
    private val viewport: IntRect,
    private val reactionWidth: Int,
    private val reactionHeight: Int,
    private val gap: Int,
    private val progress: Float,
    private val actionWidth: Int,
    private val actionCap: Dp,
    private val reactions: @Composable () -> Unit,
    private val onMeasuredHeight: (Int) -> Unit,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Remembered so the backdrop's clickable keeps one interaction source across
        // recompositions; with indication set to null, a tap shows no ripple.
        val interaction = remember { MutableInteractionSource() }
        Box(
            // Tracks the popup's origin and bounds relative to the main window.
            Modifier.fillMaxSize().testTag("message-context-window").onGloballyPositioned { layout ->
                val local = layout.localToScreen(Offset.Zero) - mainWindowOrigin
                // roundToInt throws on NaN, so a non-finite position leaves the previous origin
                // and bounds untouched.
                if (local.isFinite) {
                    popupOrigin.value = IntOffset(local.x.roundToInt(), local.y.roundToInt())
                    onPopupBounds(
                        IntRect(
                            offset = popupOrigin.value,
                            size = layout.size,
                        ),
                    )
                }
            }.clickable(interactionSource = interaction, indication = null, onClick = onDismiss),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reactions strip; because offset takes a lambda, it is repositioned on each layout
            // pass without recomposing.
            Box(
                Modifier
                    .offset {
                        val x = glassMenuX(alignEnd, source, viewport, reactionWidth) -
                            popupOrigin.value.x
                        // Puts the strip's bottom gap pixels above the source's top, e.g. top 500,
                        // reactionHeight 132, gap 16 and origin y 56 give y = 296.
                        val y = source.top - reactionHeight - gap - popupOrigin.value.y
                        IntOffset(x, y)
                    }
                    .width(252.dp)
                    .height(44.dp)
                    .graphicsLayer {
                        alpha = progress
                        // Scale runs from 0.78 at progress 0 to 1 at progress 1, e.g. 0.89 at 0.5.
                        val scale = 0.78f + 0.22f * progress
                        scaleX = scale
                        scaleY = scale
                        // The pivot x is where the source's right edge falls across the strip,
                        // clamped to 0..1; e.g. right 900, x 700 and width 400 give 0.5. A pivot y
                        // of 1 makes the strip grow from its bottom edge, the side next to the
                        // source.
                        transformOrigin = TransformOrigin(
                            (
                                (source.right - glassMenuX(alignEnd, source, viewport, reactionWidth)) /
                                    reactionWidth.toFloat()
                                ).coerceIn(
                                    0f,
                                    1f,
                                ),
                            1f,
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                reactions()
            }
            // Action panel, clipped so the scaling column below never draws past its height cap.
            Box(
                Modifier
                    .offset {
                        val x = glassMenuX(alignEnd, source, viewport, actionWidth) -
                            popupOrigin.value.x
                        // Puts the panel's top gap pixels below the source's bottom edge.
                        val y = source.bottom + gap - popupOrigin.value.y
                        IntOffset(x, y)
                    }
                    .width(280.dp)
                    .heightIn(max = actionCap)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Height is capped at actionCap, and content taller than that scrolls; the height
                // reported is the capped, laid-out one.
                Column(
                    Modifier.fillMaxWidth().heightIn(max = actionCap).onGloballyPositioned {
                        onMeasuredHeight(it.size.height)
                    }.testTag("message-context-menu").graphicsLayer {
                        alpha = progress
                        val scale = 0.78f + 0.22f * progress
                        scaleX = scale
                        scaleY = scale
                        // At progress 0 the list sits gap pixels higher, nearer the source, and
                        // slides down to rest as progress reaches 1.
                        translationY = -gap * (1f - progress)
                        // A pivot y of 0 makes the list grow from its top edge, the side next to
                        // the source.
                        transformOrigin = TransformOrigin(
                            (
                                (source.right - glassMenuX(alignEnd, source, viewport, actionWidth)) /
                                    actionWidth.toFloat()
                                ).coerceIn(
                                    0f,
                                    1f,
                                ),
                            0f,
                        )
                    }
                        .liquidGlass(
                            WelveTecShapes.surface,
                            30.dp,
                        )
                        .verticalScroll(rememberScrollState()).padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content,
                )
            }
        }
    }

}

/**
 * Main-window x of a panel [width] wide: lined up with the source's right edge when [alignEnd] is
 * set, else with its left edge, then clamped into the viewport.
 */
private fun glassMenuX(alignEnd: Boolean, source: IntRect, viewport: IntRect, width: Int): Int =
    (if (alignEnd) source.right - width else source.left)
        .coerceIn(viewport.left, (viewport.right - width).coerceAtLeast(viewport.left))
