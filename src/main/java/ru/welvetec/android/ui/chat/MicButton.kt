package ru.welvetec.android.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import ru.welvetec.android.R
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens

/**
 * Composer mic button: a Liquid Glass circle that crossfades between the mic (voice)
 * and camera (circle) glyphs in place — no rotation. Press-and-hold plays the scale-up
 * squeeze and drags up, raising a preview of the whole button. On release it commits the
 * associated action: voice record, or circle record. A tap records voice, and an
 * accessibility custom action offers circle recording.
 */
@Composable
fun MicButton(
    onVoice: () -> Unit,
    onCircle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberUpdatedState so the single long-lived gesture coroutine (installed once via
    // keyed pointerInput below) always dispatches to the latest lambdas on each event.
    val onVoiceLatest by rememberUpdatedState(onVoice)
    val onCircleLatest by rememberUpdatedState(onCircle)
    val density = LocalDensity.current
    val motionEnabled = LocalMotionEnabled.current
    val buttonSize = WelveTecThemeTokens.spacing.iconButton

    // Press state + drag offset. `pressed` drives the pop scale and the preview popup.
    var pressed by remember { mutableStateOf(false) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }
    var isArmed by remember { mutableStateOf(false) }
    val crossActivationPx = with(density) { 44.dp.toPx() }
    // Upward drag is negative y, so progress is the upward distance over 44dp, clamped to 0..1: a
    // 22dp lift gives 0.5, and any downward drag gives 0. Once armed it stays pinned at 1.
    val progress = if (isArmed) 1f else (-dragOffsetY / crossActivationPx).coerceIn(0f, 1f)

    // Motion-disabled themes snap straight to the target so the glyph swap is instant.
    val glyphMorph by animateFloatAsState(
        targetValue = progress,
        animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(),
        label = "mic-camera-morph",
    )
    // Pressing enlarges the button by 8%, and the same scale applies to the popup copy.
    val popScale by animateFloatAsState(
        targetValue = if (pressed) 1.08f else 1f,
        animationSpec = if (motionEnabled) WelveTecMotion.quick() else snap(),
        label = "mic-drag-scale",
    )

    /**
     * The mic↔camera glass button used both in the composer bar and in the drag preview
     * popup, so the mic-to-camera morph has one implementation. `glyphMorph` is 0 (mic)
     * → 1 (camera): the mic fades/shrinks out while the camera grows in.
     */
    @Composable
    fun MicCameraButton(modifier: Modifier = Modifier) {
        val tint = WelveTecThemeTokens.colors.foreground
        Box(
            modifier = modifier
                .size(buttonSize)
                .graphicsLayer {
                    scaleX = popScale
                    scaleY = popScale
                }
                .liquidGlass(shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_mic),
                contentDescription = null,
                modifier = Modifier
                    .size(22.dp)
                    .graphicsLayer {
                        alpha = 1f - glyphMorph
                        // The mic scales from 1 to 0.7 while the camera scales from 0.7 to 1; at
                        // morph 0.5 both are 0.85 with half alpha.
                        val s = 1f - glyphMorph * 0.3f
                        scaleX = s
                        scaleY = s
                    },
                tint = tint,
            )
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_mw_video),
                contentDescription = null,
                modifier = Modifier
                    .size(24.dp)
                    .graphicsLayer {
                        alpha = glyphMorph
                        val s = 0.7f + glyphMorph * 0.3f
                        scaleX = s
                        scaleY = s
                    },
                tint = tint,
            )
        }
    }

    val voiceLabel = stringResource(R.string.preview_voice)
    val circleLabel = stringResource(R.string.preview_circle)

    Box(
        modifier
            .size(buttonSize)
            .testTag("composer-mic")
            .semantics(mergeDescendants = false) {
                role = Role.Button
                contentDescription = voiceLabel
                // Reads as circle only while a drag is armed, otherwise voice.
                stateDescription = if (isArmed) circleLabel else voiceLabel
                // A tap and the accessibility click both record voice; returning true marks the
                // action handled.
                onClick { onVoiceLatest(); true }
                customActions = listOf(
                    CustomAccessibilityAction(circleLabel) { onCircleLatest(); true },
                )
            }
            .pointerInput(density) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // Consuming the down keeps enclosing scrollables and clickables from also
                    // claiming this press.
                    down.consume()
                    pressed = true
                    dragOffsetY = 0f
                    isArmed = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { c -> c.id == down.id }
                        // A missing change for the tracked pointer is handled like a release, so
                        // the gesture still commits an action and resets state instead of leaving
                        // the preview stuck open.
                        if (change == null || change.changedToUpIgnoreConsumed()) {
                            change?.consume()
                            // Release commits circle recording when dragged far enough, voice otherwise.
                            if (isArmed) onCircleLatest() else onVoiceLatest()
                            pressed = false
                            dragOffsetY = 0f
                            isArmed = false
                            break
                        }
                        // Raise the whole button with the finger.
                        dragOffsetY = change.position.y - down.position.y
                        // Recomputed on every move, so sliding back below 44dp disarms and release
                        // records voice again.
                        isArmed = -dragOffsetY >= crossActivationPx
                        change.consume()
                    }
                }
            },
    ) {
        // The in-bar button hides while its raised copy is shown in the popup.
        MicCameraButton(Modifier.graphicsLayer { alpha = if (pressed) 0f else 1f })

        if (pressed) {
            // Whole button rising above the composer bar.
            val offset = remember(dragOffsetY) {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // The popup sits 8dp left of and above the anchor, plus the drag offset;
                        // at density 3 that is 24px each way.
                        val x = anchorBounds.left - with(density) { 8.dp.roundToPx() }
                        val y = anchorBounds.top + dragOffsetY.roundToInt() -
                            with(density) { 8.dp.roundToPx() }
                        return IntOffset(x, y)
                    }
                }
            }
            // Non-focusable and never dismissed by back or outside taps, so only the release, by
            // clearing `pressed`, removes it. Clipping is off so the rising copy can go past the
            // window edges.
            Popup(
                popupPositionProvider = offset,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false,
                    clippingEnabled = false,
                ),
            ) {
                // The preview's dp sizes resolve with the same density used for the px offsets
                // above.
                CompositionLocalProvider(LocalDensity provides density) {
                    MicCameraButton()
                }
            }
        }
    }
}
