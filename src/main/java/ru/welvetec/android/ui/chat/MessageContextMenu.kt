/*
 * Shows a chat message's context overlay: a row of quick-reaction emojis above the message and a
 * grid of actions below it, both inside one full-window popup. MessageContextMenu computes the
 * pixel positions of both panels from the source and viewport rectangles. The popup is pinned at
 * its window origin, and each panel is moved into place by a graphics-layer translation. The
 * popup's own offset is captured after layout and subtracted from those positions. The caller
 * animates progress with specs from messageContextMotion. The menu reports its content height
 * through onMeasuredHeight, and that value returns as measuredHeight on later compositions to
 * clamp its vertical position.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import kotlin.math.roundToInt

import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

internal val MessageContextGap = 8.dp
internal val MessageContextReactionHeight = 48.dp

/**
 * The five quick reactions get equal-width slots in the strip, and each one's list index sets how
 * late it appears during the opening stagger.
 */
private val QuickReactions = listOf("👍", "❤️", "🔥", "😂", "😮")
private val MenuShape = RoundedCornerShape(19.dp)
private val ActionHeight = 48.dp
private val MenuPadding = 4.dp
private val DividerHeight = 1.dp
/**
 * The opening curve rises steeply and settles gently, while the closing curve starts slowly and
 * speeds up toward the end.
 */
private val OpenEasing = CubicBezierEasing(0.18f, 0.82f, 0.22f, 1f)
private val CloseEasing = CubicBezierEasing(0.45f, 0f, 0.80f, 0.48f)

/**
 * With animation disabled it returns snap, so the value jumps straight to its target. Otherwise
 * opening uses a 220 ms tween and closing a shorter 180 ms tween. The spec is generic so one
 * helper can drive any animated type.
 */
internal fun <T> messageContextMotion(
    enabled: Boolean,
    opening: Boolean,
): AnimationSpec<T> = when {
    !enabled -> snap()
    opening -> tween(durationMillis = 220, easing = OpenEasing)
    else -> tween(durationMillis = 180, easing = CloseEasing)
}

/**
 * Renders both panels in a popup. All positions are in the same coordinate space as source and
 * viewport. progress runs from 0 when closed to 1 when fully open, and enabled gates every click.
 */
@Composable
internal fun MessageContextMenu(
    alignEnd: Boolean,
    source: IntRect,
    originalSourceHeight: Int,
    viewport: IntRect,
    mainWindowOrigin: Offset,
    onPopupBounds: (IntRect) -> Unit,
    progress: Float,
    enabled: Boolean,
    reactionHeight: Int,
    gap: Int,
    measuredHeight: Int,
    onMeasuredHeight: (Int) -> Unit,
    myReactions: Set<String>,
    actions: List<MessageContextAction>,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    // Holding the width at 1 px or more keeps the column count and the width caps below positive
    // even when the viewport is empty.
    val viewportWidth = viewport.width.coerceAtLeast(1)
    val menuMaxHeight = messageActionCap(
        sourceHeight = originalSourceHeight,
        viewportHeight = viewport.height,
        reactionHeight = reactionHeight,
        gap = gap,
    )
    // The row height grows with font scale. At scale 1, 36 sp plus 8 dp is 44 dp, so the 48 dp
    // ActionHeight wins. At scale 1.5 the result is 54 + 8 = 62 dp.
    val MinTouchTarget = maxOf(ActionHeight, with(density) { 36.sp.toDp() } + 8.dp)
    // The divider cost per row is the menu padding on both sides plus the hairline. At density 2
    // that is 8 * 2 + 2 = 18 px.
    val columns = messageMenuColumns(
        actionCount = actions.size,
        width = viewportWidth,
        height = menuMaxHeight,
        minimumColumnWidth = with(density) { 152.dp.roundToPx() },
        rowHeight = with(density) { MinTouchTarget.roundToPx() },
        verticalPadding = with(density) { MenuPadding.roundToPx() * 2 + DividerHeight.roundToPx() },
    )
    // A single column is 280 dp wide and each extra column adds 172 dp, so two columns give 344
    // dp. The pixel width is then capped at the viewport width.
    val rawMenuWidth = if (columns == 1) 280.dp else (columns * 172f).dp
    val menuWidth = with(density) { rawMenuWidth.roundToPx() }.coerceAtMost(viewportWidth)
    val reactionWidth = with(density) { (6 * 42).dp.roundToPx() }.coerceAtMost(viewportWidth)

    // Panels start at the source edge on their aligned side and stay inside the viewport.
    fun anchoredX(panelWidth: Int): Int =
        (if (alignEnd) source.right - panelWidth else source.left)
            .coerceIn(viewport.left, (viewport.right - panelWidth).coerceAtLeast(viewport.left))

    // Clamps a panel's top edge so the panel stays inside the viewport vertically. The upper bound
    // is held at viewport.top or below it, because coerceIn throws when its maximum is smaller
    // than its minimum, which happens when the panel is taller than the viewport.
    fun anchoredY(top: Int, panelHeight: Int): Int =
        top.coerceIn(viewport.top, (viewport.bottom - panelHeight).coerceAtLeast(viewport.top))

    // Horizontal pivot fraction of a panel, pointing at the aligned source edge.
    fun pivotX(panelX: Int, panelWidth: Int): Float {
        // For example, with an anchor at 1000, a panel at x = 440 and width 560, the pivot is 1.0,
        // the panel's right edge. If clamping pushed the panel away from the anchor, the fraction
        // is limited to the panel's own edges.
        val anchor = if (alignEnd) source.right else source.left
        return ((anchor - panelX).toFloat() / panelWidth).coerceIn(0f, 1f)
    }

    // anchoredX lines the panel up with the source's left edge, or with its right edge when
    // alignEnd is set, then clamps it into the viewport. For example, with alignEnd, source.right
    // = 300, width 560 and a viewport from 0 to 1080, the raw x of -260 becomes 0.
    val reactionX = anchoredX(reactionWidth)
    val menuX = anchoredX(menuWidth)
    // The menu starts flush with the message bottom and slides down by up to one gap as progress
    // reaches 1. The measured height is clamped to at least 1 px, so the first frame, before any
    // measurement arrives, still clamps correctly.
    val menuY = anchoredY(
        source.bottom + (gap * progress).roundToInt(),
        measuredHeight.coerceIn(1, menuMaxHeight),
    )
    // The reaction strip sits one gap above the message top, pushed down if needed to stay in the
    // viewport.
    val reactionY = anchoredY(source.top - reactionHeight - gap, reactionHeight)
    // Holds the popup's offset in source space. It is read inside the graphicsLayer blocks, so a
    // change updates both translations.
    val popupOrigin = remember { mutableStateOf(IntOffset.Zero) }
    // The provider always returns zero, so the popup window sits at its origin and the panels
    // place themselves through translations.
    val positionProvider = remember {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset = IntOffset.Zero
        }
    }

    // A focusable popup receives back presses and outside touches and reports them through
    // onDismissRequest. Turning clipping off lets it extend past screen bounds.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = true,
            clippingEnabled = false,
        ),
    ) {
        // The density captured outside is provided again so that every dp/px conversion inside the
        // popup matches the ones computed above.
        CompositionLocalProvider(LocalDensity provides density) {
            // After layout, the full-size box's origin is shifted by mainWindowOrigin and by the
            // gap between its root and window positions, giving popupOrigin in source space.
            Box(Modifier.fillMaxSize().onGloballyPositioned { coordinates ->
                val localOrigin = coordinates.localToWindow(Offset.Zero)
                val rootOrigin = coordinates.localToRoot(Offset.Zero)
                val offset = IntOffset(
                    x = (mainWindowOrigin.x + rootOrigin.x - localOrigin.x).roundToInt(),
                    y = (mainWindowOrigin.y + rootOrigin.y - localOrigin.y).roundToInt(),
                )
                popupOrigin.value = offset
                // The popup's bounds are reported in the same space so the caller can relate them
                // to the message.
                onPopupBounds(
                    IntRect(
                        left = offset.x,
                        top = offset.y,
                        right = offset.x + coordinates.size.width,
                        bottom = offset.y + coordinates.size.height,
                    ),
                )
            }) {
                QuickReactionStrip(
                    selected = myReactions,
                    progress = progress,
                    enabled = enabled,
                    onSelect = onReact,
                    modifier = Modifier.width(with(density) { reactionWidth.toDp() })
                        .height(with(density) { reactionHeight.toDp() })
                        .graphicsLayer {
                            // Subtracting popupOrigin turns the strip's position in source space
                            // into a local offset. The strip grows from 86% to full size around
                            // its aligned edge at mid-height.
                            val localX = reactionX - popupOrigin.value.x
                            val localY = reactionY - popupOrigin.value.y
                            translationX = localX.toFloat()
                            translationY = localY.toFloat()
                            val pivotFractionX = pivotX(reactionX, reactionWidth)
                            // Alpha is clamped to the range 0 to 1, but the scale takes progress
                            // as it stands.
                            alpha = progress.coerceIn(0f, 1f)
                            scaleX = 0.86f + 0.14f * progress
                            scaleY = scaleX
                            transformOrigin = TransformOrigin(
                                pivotFractionX = pivotFractionX,
                                pivotFractionY = 0.5f,
                            )
                        },
                )

                // The glass container is sized to the menu width and grows with its content up to
                // the capped height. The column inside it scrolls when the actions need more room
                // than that.
                Box(
                    Modifier.graphicsLayer {
                        val localX = menuX - popupOrigin.value.x
                        val localY = menuY - popupOrigin.value.y
                        translationX = localX.toFloat()
                        translationY = localY.toFloat()
                        val pivotFractionX = pivotX(menuX, menuWidth)
                        alpha = progress.coerceIn(0f, 1f)
                        // The menu scales from 94% to full size from its top edge, so it
                        // appears to unfold downward from the message.
                        scaleX = 0.94f + 0.06f * progress
                        scaleY = scaleX
                        transformOrigin = TransformOrigin(
                            pivotFractionX = pivotFractionX,
                            pivotFractionY = 0f,
                        )
                    }.liquidGlass(MenuShape, 28.dp)
                        .width(with(density) { menuWidth.toDp() })
                        .heightIn(max = with(density) { menuMaxHeight.toDp() }),
                ) {
                    // onSizeChanged comes after verticalScroll, so it reports the column's full
                    // content height, including padding, rather than the visible height. menuY
                    // later clamps that value to menuMaxHeight.
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .onSizeChanged { onMeasuredHeight(it.height) }
                            .padding(MenuPadding),
                    ) {
                        // Actions are split into rows of columns items, with a hairline above
                        // every row except the first. For example, five actions in two columns
                        // give rows of 2, 2 and 1.
                        actions.chunked(columns).forEachIndexed { rowIndex, row ->
                            if (rowIndex > 0) {
                                Spacer(
                                    Modifier.fillMaxWidth()
                                        .height(DividerHeight)
                                        .background(WelveTecThemeTokens.colors.hairline),
                                )
                            }
                            Row(Modifier.fillMaxWidth()) {
                                // Vertical hairlines separate neighbouring items within a row, and
                                // each item takes an equal weighted share of the row width.
                                row.forEachIndexed { column, action ->
                                    if (column > 0) {
                                        Box(
                                            Modifier.fillMaxHeight()
                                                .width(DividerHeight)
                                                .background(WelveTecThemeTokens.colors.hairline),
                                        )
                                    }
                                    // Items in a multi-column grid use narrower padding. A click
                                    // runs the action first and then dismisses the menu.
                                    MessageContextMenuItem(
                                        action = action,
                                        enabled = enabled,
                                        compact = columns > 1,
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            action.onClick()
                                            onDismiss()
                                        },
                                    )
                                }
                                // A short last row is filled with weighted empty slots so its
                                // items keep the width of full rows. Every filler except the last
                                // is preceded by a hairline. With three columns and one item, only
                                // the first filler gets a divider.
                                repeat(columns - row.size) {
                                    if (it != columns - row.size - 1) {
                                        Box(
                                            Modifier.fillMaxHeight()
                                                .width(DividerHeight)
                                                .background(WelveTecThemeTokens.colors.hairline),
                                        )
                                    }
                                    Spacer(
                                        Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each emoji is a selectable button whose spoken description says whether tapping it adds or
 * removes that reaction. Tapping passes the emoji itself to onSelect.
 */
@Composable
internal fun QuickReactionStrip(
    selected: Set<String>,
    progress: Float,
    enabled: Boolean,
    onSelect: (String) -> Unit,
    modifier: Modifier,
) {
    val colors = WelveTecThemeTokens.colors
    Row(
        modifier = modifier
            .liquidGlass(CircleShape, 24.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each emoji is checked against the selected set, so a reaction counts as selected only
        // when its exact string is present.
        QuickReactions.forEachIndexed { index, reaction ->
            val isSelected = reaction in selected
            val actionLabel = stringResource(
                if (isSelected) R.string.reaction_remove else R.string.reaction_add,
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .selectable(isSelected, enabled = enabled, role = Role.Button, onClick = { onSelect(reaction) })
                    .semantics { contentDescription = "$reaction, $actionLabel" },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier.size(36.dp)
                        .graphicsLayer {
                            // Emojis appear one after another as the menu opens.
                            val itemProgress = ((progress - 0.06f * index) / 0.74f)
                                .coerceIn(0f, 1f)
                            alpha = itemProgress
                            scaleX = 0.7f + 0.3f * itemProgress
                            scaleY = scaleX
                            // While appearing, an emoji rises into place from 4 dp below.
                            translationY = 4.dp.toPx() * (1f - itemProgress)
                        }
                        .then(
                            if (isSelected) {
                                Modifier
                                    .background(colors.brandContainer, CircleShape)
                                    .border(1.dp, colors.brand.copy(alpha = 0.46f), CircleShape)
                            } else {
                                Modifier
                            },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(reaction, fontSize = 23.sp, softWrap = false, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Danger actions are tinted with the danger colour and carry a test tag. Rows are at least 48 dp
 * tall, and labels wrap to two lines before they are ellipsized.
 */
@Composable
internal fun MessageContextMenuItem(
    action: MessageContextAction,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = WelveTecThemeTokens.colors
    val tint = if (action.danger) colors.danger else colors.foreground
    Row(
        modifier = modifier
            .then(
                if (action.danger) {
                    Modifier.testTag("message-delete-action")
                } else {
                    Modifier
                },
            )
            .heightIn(min = ActionHeight)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(action.label),
            modifier = Modifier.weight(1f),
            color = tint,
            fontSize = 15.sp,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // The optional icon follows the label. It has no content description because the label
        // text already names the action.
        action.icon?.let {
            Icon(
                painter = painterResource(it),
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = tint,
            )
        }
    }
}
