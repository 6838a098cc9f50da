/*
 * Draws a voice waveform as thin rounded vertical bars on a Canvas, colouring bars up to the
 * playback fraction with one colour and the rest with another. formatDuration turns milliseconds
 * into minutes and zero-padded seconds. seededLevels gives repeatable levels from a string, and
 * they already fall in the 0..1 range that Waveform clamps to.
 */
package ru.welvetec.android.ui.media

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.random.Random

/**
 * Голосовая волна — тонкие скруглённые столбики: левее и до позиции воспроизведения это
 * [playedColor], дальше [restColor].
 */
@Composable
fun Waveform(
    levels: List<Float>,
    progress: Float,
    playedColor: Color,
    restColor: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        // With no levels nothing is drawn, so the sampling below never divides by an empty list.
        if (levels.isEmpty()) return@Canvas
        val barWidth = 2.dp.toPx()
        val barGap = 2.dp.toPx()
        // Each bar takes 4 dp of width including its gap.
        val step = barWidth + barGap
        // Сколько столбиков влезает в ширину Canvas; если уровней больше, берём равномерную выборку из них.
        val visibleBars = (size.width / step).toInt().coerceAtLeast(1)
        val values = if (levels.size <= visibleBars) {
            levels
        } else {
            // With 100 levels and 40 bars, index 1 maps to 100/40 = 2 and index 39 maps to 97.
            // Each bar takes the first level of its bucket without averaging, and multiplying
            // before dividing keeps the index below levels.size.
            List(visibleBars) { index ->
                val from = (index * levels.size / visibleBars)
                levels[from]
            }
        }
        // Bars are never shorter than 14% of the height, so quiet parts stay visible.
        val minBar = size.height * 0.14f
        // The boundary is measured over the drawn bars, not the full canvas width. With 40 bars
        // and progress 0.5, it sits at 80 dp.
        val playedX = values.size * step * progress.coerceIn(0f, 1f)
        values.forEachIndexed { index, raw ->
            val x = index * step + barWidth / 2f
            val barHeight = max(minBar, size.height * raw.coerceIn(0f, 1f))
            // The bar's centre decides its colour: bar 19 (centre 77 dp) is played and bar 20
            // (centre 81 dp) is not.
            val color = if (x <= playedX) playedColor else restColor
            drawLine(
                color = color,
                start = Offset(x, (size.height - barHeight) / 2f),
                end = Offset(x, (size.height + barHeight) / 2f),
                strokeWidth = barWidth,
                cap = StrokeCap.Round
            )
        }
    }
}

/** Миллисекунды → `m:ss`. */
fun formatDuration(millis: Long): String {
    // Negative input shows as 0:00. Minutes never roll into hours: 3725000 ms gives 62:05.
    val totalSeconds = (millis / 1000).coerceAtLeast(0)
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

/** Псевдослучайные уровни волны, одинаковые для одного и того же seed. */
fun seededLevels(seed: String, count: Int = 44): List<Float> {
    // String.hashCode is fixed for a given string, so the same seed always yields the same levels.
    val random = Random(seed.hashCode())
    // Each level lies in [0.22, 1.0).
    return List(count) { 0.22f + random.nextFloat() * 0.78f }
}
