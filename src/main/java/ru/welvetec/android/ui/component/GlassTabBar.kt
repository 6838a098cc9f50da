/*
 * Draws a floating glass bottom bar for the RootTab values, with one highlight pill shared by all
 * tabs that slides under the selected tab, and icons that change tint and shrink while pressed.
 * GlassTabBar animates a float towards the selected tab's ordinal. It multiplies that float by the
 * slot width in pixels to place the pill, then lays out one equally weighted Tab per entry in a
 * Row. A Tab only reports clicks through onSelect, so the caller must pass the new selection back
 * in before the pill and tint move. When LocalMotionEnabled is false, all three animations use
 * snap and changes apply at once.
 */
package ru.welvetec.android.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import kotlin.math.roundToInt

/**
 * The pill and the Row both use this height, so the pill covers a tab exactly.
 */
private val TAB_HEIGHT = 52.dp

private val TabBarShape = RoundedCornerShape(22.dp)

/**
 * The pill and each tab clip to the same shape, so the highlight matches the tab's touch bounds.
 */
private val TabShape = RoundedCornerShape(18.dp)

/**
 * Нижняя панель корневой навигации.
 */
@Composable
fun GlassTabBar(
    selected: RootTab,
    onSelect: (RootTab) -> Unit,
    modifier: Modifier = Modifier,
    updateAvailable: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    val motion = LocalMotionEnabled.current
    // Entry order sets both the layout order and the ordinal the pill slides to, so reordering the
    // enum moves tabs and pill positions together.
    val tabs = RootTab.entries

    // индикатор скользит между вкладками; без анимаций — переключается мгновенно
    val slide by animateFloatAsState(
        targetValue = selected.ordinal.toFloat(),
        animationSpec = if (motion) WelveTecMotion.sheet() else snap(),
        label = "tabSlide",
    )

    // The margins come before widthIn, so the glass width is the smaller of the space left after
    // insets and 48dp of margins, or 264dp. liquidGlass comes last, so it covers only that final
    // box.
    val shellModifier = modifier
        .navigationBarsPadding()
        .padding(start = 24.dp, end = 24.dp, bottom = 12.dp)
        // вкладки равной ширины тянутся на всю доступную ширину
        .widthIn(max = 264.dp)
        .fillMaxWidth()
        .liquidGlass(TabBarShape, 26.dp)

    // The 4dp inset is inside the glass, and maxWidth is measured after it: a 264dp shell leaves
    // 256dp, so each of the three slots is about 85.3dp.
    BoxWithConstraints(modifier = shellModifier.padding(4.dp)) {
        val slot = maxWidth / tabs.size

        // скользящий пузырь под выбранную вкладку (общий на все вкладки)
        val density = androidx.compose.ui.platform.LocalDensity.current
        // The offset lambda works in pixels, so the slot width is converted here. A slide value of
        // 1.0 (Music) puts the pill one slot from the left; halfway from Chats to Music, at 0.5,
        // it sits half a slot over.
        val slotPx = with(density) { slot.toPx() }
        // This Box is declared before the Row, so the pill is drawn behind the icons.
        Box(
            modifier = Modifier
                .offset { IntOffset((slide * slotPx).roundToInt(), 0) }
                .width(slot)
                .height(TAB_HEIGHT)
                .clip(TabShape)
                .background(colors.brandContainer),
        )

        // The Row fills maxWidth and every Tab has weight 1f, so each tab is exactly one slot wide
        // and lines up with the pill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(TAB_HEIGHT)
                .selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tabs.forEach { tab ->
                Tab(
                    tab = tab,
                    icon = ImageVector.vectorResource(
                        when (tab) {
                            RootTab.Chats -> R.drawable.ic_mw_chats
                            RootTab.Music -> R.drawable.ic_mw_music2
                            RootTab.Settings -> R.drawable.ic_mw_settings
                        },
                    ),
                    label = stringResource(
                        when (tab) {
                            RootTab.Chats -> R.string.tab_chats
                            RootTab.Music -> R.string.tab_music
                            RootTab.Settings -> R.string.tab_settings
                        },
                    ),
                    selected = tab == selected,
                    onSelect = onSelect,
                    modifier = Modifier.weight(1f),
                    hasUpdate = tab == RootTab.Settings && updateAvailable,
                )
            }
        }
    }
}

/** Сколько места нижняя плавающая панель «съедает» снизу экрана (высота таб-бара + отступы +
 *  навигационная зона). */
val tabBarSpace: Dp
    /**
     * The fixed 96dp is added to the live navigation bar inset, and the value is read during
     * composition, so it follows inset changes.
     */
    @Composable
    get() = 96.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

@Composable
private fun Tab(
    tab: RootTab,
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onSelect: (RootTab) -> Unit,
    modifier: Modifier = Modifier,
    hasUpdate: Boolean = false,
) {
    val colors = WelveTecThemeTokens.colors
    // The same source is passed to selectable and to collectIsPressedAsState, so touches on the
    // tab drive the press scale.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val motion = LocalMotionEnabled.current

    // оттенок иконки плавно перетекает между состояниями (не мигает)
    val highlight by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = if (motion) WelveTecMotion.standard() else snap(),
        label = "tabHighlight",
    )
    // The target drops only when motion is on, so with animations off a tab never shrinks.
    val scale by animateFloatAsState(
        targetValue = if (motion && pressed) 0.93f else 1f,
        animationSpec = if (motion) WelveTecMotion.quick() else snap(),
        label = "tabScale",
    )

    // graphicsLayer scales only the drawing, not the layout, so a pressed tab does not move its
    // neighbours. The clip comes after it, so the clip shrinks together with the tab.
    val tabModifier = modifier
        .fillMaxHeight()
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        .clip(TabShape)
        .selectable(
            selected = selected,
            interactionSource = interaction,
            indication = null,
            role = Role.Tab,
            onClick = { onSelect(tab) },
        )
        .semantics { contentDescription = label }

    // The label is set once on the tab's semantics, and the Icon passes null so the tab is not
    // announced twice.
    Box(modifier = tabModifier, contentAlignment = Alignment.Center) {
        // Индикатор апдейта — точка на верхнем-правом углу иконки.
        // Внутренний Box мерит ровно иконку (он не растягивается на высоту таба),
        // поэтому offset+align(TopEnd) ставит точку по иконке, а не по вкладке.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = lerpColor(
                    colors.mutedForeground,
                    colors.brandContent,
                    highlight,
                ),
            )
            if (hasUpdate) {
                val updateLabel = stringResource(R.string.app_update_available)
                // The dot has its own description, so accessibility services can announce the
                // update separately from the tab label.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 5.dp)
                        .size(7.dp)
                        .background(colors.brandContent, CircleShape)
                        .semantics { contentDescription = updateLabel },
                )
            }
        }
    }
}

/**
 * A fraction of 0 gives from and 1 gives to. The highlight animation feeds values in between, so a
 * tab's tint fades between mutedForeground and brandContent.
 */
private fun lerpColor(from: Color, to: Color, fraction: Float): Color = lerp(from, to, fraction)
