/*
 * Wraps the Material3 Slider with a 4dp track drawn on a Canvas and a 12dp circular thumb. The
 * value shown is sanitized first, and finite values the slider reports are clamped to the range
 * before they are forwarded. Both colours are computed once per composition and shared by the
 * thumb and track lambdas. The modifier replaces all accessibility semantics, and its setProgress
 * action snaps values to the same step grid before calling onValueChange and then
 * onValueChangeFinished.
 */
package ru.welvetec.core.designsystem.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ru.welvetec.core.designsystem.theme.WelveTecThemeTokens
import kotlin.math.roundToInt

/**
 * M3 [Slider] с тонким 4dp треком и круглым 12dp thumb внутри зоны касания 48dp
 * (thumb центрирован). [activeColor] — цвет активной части трека и thumb, по умолчанию brand.
 * Прозрачность зависит от [enabled]. RTL: трек зеркалится по X.
 * Семантика заменяется целиком: [label] как contentDescription, диапазон и шаги, setProgress.
 */
@Composable
fun ThinSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    valueRange: ClosedFloatingPointRange<Float> = 0f..1f,
    steps: Int = 0,
    onValueChangeFinished: (() -> Unit)? = null,
    label: String? = null,
    activeColor: Color? = null,
) {
    // Only the brand and mutedForeground tokens are read, and brand is read only when activeColor
    // is null.
    val tk = WelveTecThemeTokens.colors
    // Прозрачность по enabled: active 1.0 / 0.4, inactive 0.3 / 0.15.
    val ac = (activeColor ?: tk.brand).copy(alpha = if (enabled) 1f else 0.40f)
    // Used only for the inactive line, which always spans the full track width under the active
    // fill.
    val ic = tk.mutedForeground.copy(alpha = if (enabled) 0.30f else 0.15f)
    // Captured by the track lambda so it can swap the start and end X coordinates.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    // NaN/Inf в value → valueRange.start, иначе clamp к valueRange.
    val safeValue = if (value.isFinite()) value.coerceIn(valueRange) else valueRange.start

    // Receives safeValue rather than value, so NaN shows the thumb at the range start and
    // out-of-range values show it at the nearest end.
    Slider(
        value = safeValue,
        onValueChange = { newRaw ->
            if (newRaw.isFinite()) onValueChange(newRaw.coerceIn(valueRange)) else Unit
        },
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        onValueChangeFinished = onValueChangeFinished,
        modifier = modifier.heightIn(min = 48.dp) // минимальная зона касания
            .clearAndSetSemantics {
                if (label != null) contentDescription = label
                // Reports safeValue, so the announced current value always lies inside valueRange.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = safeValue,
                    range = valueRange,
                    steps = steps,
                )
                if (!enabled) disabled()
                // Returns true only when the snapped value differs from the shown one. It returns
                // false when the slider is disabled, the target is non-finite, or nothing would
                // change.
                setProgress { target ->
                    if (!enabled || !target.isFinite()) return@setProgress false
                    // Квантование к ближайшему шагу.
                    val span = valueRange.endInclusive - valueRange.start
                    // Example: range 0..1 with steps = 3 gives step = 0.25. A target of 0.6 gives
                    // n = round(2.4) = 2, which snaps to 0.5.
                    val step = span / (steps + 1)
                    // The step > 0 check skips snapping when span is zero, because that would
                    // divide by zero. In that case only clamping applies.
                    val quantized = if (steps > 0 && step > 0f) {
                        // The second coerceIn catches float error that could push start + n*step
                        // slightly past endInclusive.
                        val n = ((target.coerceIn(valueRange) - valueRange.start) / step).roundToInt()
                        (valueRange.start + n * step).coerceIn(valueRange)
                    } else target.coerceIn(valueRange)
                    // Compares against safeValue from the last composition, not the caller's raw
                    // value.
                    if (quantized != safeValue) {
                        onValueChange(quantized)
                        // One accessibility adjustment is a complete interaction, so the finished
                        // callback fires right away.
                        onValueChangeFinished?.invoke()
                        true
                    } else false
                }
            },
        // Thumb 12dp внутри Box 48dp.
        thumb = {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                Box(Modifier.size(12.dp).background(ac, CircleShape))
            }
        },
        track = { sliderState ->
            val span = valueRange.endInclusive - valueRange.start
            val frac = if (span > 0f) {
                ((sliderState.value - valueRange.start) / span).coerceIn(0f, 1f)
            } else 0f
            Canvas(Modifier.fillMaxWidth().height(4.dp)) {
                // A stroke width equal to the canvas height fills the 4dp band. Round caps reach
                // 2dp past each end.
                val yc = size.height / 2f
                val startX = if (isRtl) size.width else 0f
                val endX = if (isRtl) 0f else size.width
                // inactive track.
                drawLine(
                    color = ic,
                    start = Offset(startX, yc),
                    end = Offset(endX, yc),
                    strokeWidth = size.height,
                    cap = StrokeCap.Round,
                )
                // active fill (юзает mirror X при RTL).
                if (frac > 0f) {
                    // Example: width 200 and frac 0.25 end the fill at x = 50 in LTR. In RTL it
                    // runs from 200 to 150. When frac is 0, nothing is drawn.
                    val v = if (isRtl) size.width * (1f - frac) else size.width * frac
                    drawLine(
                        color = ac,
                        start = Offset(startX, yc),
                        end = Offset(v, yc),
                        strokeWidth = size.height,
                        cap = StrokeCap.Round,
                    )
                }
            }
        },
    )
}
