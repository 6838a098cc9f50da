package ru.welvetec.core.designsystem.modifier

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.drawPlainBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import ru.welvetec.core.designsystem.theme.GlassTier
import ru.welvetec.core.designsystem.theme.LocalBackdrop
import ru.welvetec.core.designsystem.theme.LocalGlassStrength
import ru.welvetec.core.designsystem.theme.LocalGlassTier
import ru.welvetec.core.designsystem.theme.LocalWelveTecColors
import ru.welvetec.core.designsystem.theme.WelveTecShapes

/**
 * Стеклянный материал, масштабируемый [LocalGlassTier]/[LocalGlassStrength].
 *
 * - `Solid` → непрозрачный `card`, без blur.
 * - `Blur` → размытый фон через `Modifier.drawPlainBackdrop` + полупрозрачный
 *   цветовой тинт для читаемости; радиус blur и сила lens масштабируются [LocalGlassStrength].
 * - Остальные режимы и нулевая интенсивность → заливка `glassFill` без blur.
 */
@Composable
fun Modifier.liquidGlass(
    shape: Shape = WelveTecShapes.surface,
    blurRadius: Dp = 18.dp,
    /** Сколько белого подмешать к верхней части поверхности. */
    luminanceLift: Float = 0.075f,
    borderWidth: Dp = 1.dp,
    /** Степень нажатия стекла (0..1): lens усиливается. */
    pressProgress: Float = 0f,
): Modifier {
    // Clamped so that out-of-range press values cannot push lens sizes below the base or past the
    // maximum.
    val press = pressProgress.coerceIn(0f, 1f)
    val colors = LocalWelveTecColors.current
    val tier = LocalGlassTier.current
    val glassPct = LocalGlassStrength.current
    // Strength is a percentage: 100 gives 1.0, and 0 turns live blur off entirely.
    val strengthMul = glassPct / 100f
    val backdrop = LocalBackdrop.current
    // Реальное размытие только в Blur-режиме и при ненулевой интенсивности.
    val realBlur =
        if (tier == GlassTier.Blur && strengthMul > 0f) backdrop else null
        val fill =
        if (tier == GlassTier.Solid) colors.card else colors.glassFill
    // Под живым blur красим полупрозрачно — стекло пропускает фон.
    // В тёмной теме тинт плотнее.
    val liveTintAlpha = if (colors.isDark) 0.70f else 0.42f
    // Under live blur the fill's own alpha is multiplied, not replaced. For example, a fill alpha
    // of 0.8 in the dark theme gives 0.56.
    val tint = if (realBlur != null) { liveTintAlpha.let { fill.copy(alpha = fill.alpha * it) } } else {
        fill
    }
    // The shadow and backdrop come before clip(shape); the backdrop receives the shape itself. The
    // clip then bounds the gradient and border drawn after it.
    return this
        .then(
            if (realBlur != null) {
                // Мягкая тень → plain backdrop (blur/lens).
                Modifier
                    .shadow(elevation = 4.dp, shape = shape)
                    .drawPlainBackdrop(
                        backdrop = realBlur,
                        shape = { shape },
                        effects = {
                            val p = press
                            blur(blurRadius.toPx() * strengthMul)
                            if (Build.VERSION.SDK_INT >= 33 &&
                                shape is CornerBasedShape
                            ) {
                                // Lens is applied only on API 33+ and only to corner-based shapes.
                                // Its height grows from 10dp to 15dp as press goes from 0 to 1.
                                // Its amount grows from 8dp to 16dp and is scaled by strength, so
                                // 50% strength at full press gives 8dp.
                                lens(
                                    (10.dp + 5.dp * p).toPx(),
                                    (8.dp + 8.dp * p).toPx() * strengthMul,
                                    depthEffect = true,
                                    chromaticAberration = false,
                                )
                            }
                        },
                        onDrawSurface = {
                            // Пока слой фона ещё пуст (нулевой размер), рисуем
                            // непрозрачную заливку вместо размытого фона.
                            val target = realBlur
                            if (
                                target is LayerBackdrop &&
                                    target.graphicsLayer.size == IntSize.Zero
                            ) {
                                // While the backdrop layer still has zero size there is nothing to
                                // blur, so the opaque fill is drawn instead of the translucent
                                // tint. This prevents a see-through flash.
                                drawRect(fill)
                            }
                        },
                    )
            } else {
                // Without live blur there is no shadow and no backdrop; only the fill, the
                // highlight and the border are drawn.
                Modifier
            },
        )
        .clip(shape)
        // Лёгкий верхний белый градиент осветляет стекло сверху и даёт объём.
        .drawWithCache {
            // The highlight fades out at 72% of the height, so on a 200px surface the lower 56px
            // is plain tint.
            val surface = Brush.verticalGradient(
                colors = listOf(
                    Color.White.copy(alpha = luminanceLift).compositeOver(tint),
                    tint,
                ),
                startY = 0f,
                endY = size.height * 0.72f,
            )
            val rim = Brush.verticalGradient(
                colors = listOf(
                    if (colors.isDark) Color.White.copy(alpha = 0.18f) else colors.foreground.copy(alpha = 0.12f),
                    colors.glassBorder,
                    colors.glassBorder.copy(alpha = 0.04f),
                ),
                startY = 0f,
                endY = size.height,
            )
            // The outline and stroke are built in the cache block, so they are not rebuilt on
            // every draw.
            val edge = shape.createOutline(size, layoutDirection, this)
            val stroke = Stroke(width = borderWidth.toPx())
            onDrawBehind {
                drawRect(brush = surface)
                drawOutline(outline = edge, brush = rim, style = stroke)
            }
        }
}

/**
 * Верхний отступ под «плавающий остров» с учётом статус-бара:
 * высота статус-бара + зазор [margin].
 */
@Composable
fun islandTopPadding(margin: Dp = 12.dp): Dp =
    WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + margin

/**
 * Тонкая разделительная линия снизу высотой 1 px. Цвет = hairline.
 */
@Composable
fun Modifier.hairlineBottom(): Modifier {
    val colors = LocalWelveTecColors.current
    return drawBehind {
        drawRect(
            color = colors.hairline,
            topLeft = Offset(0f, size.height - 1f),
            size = Size(size.width, 1f),
        )
    }
}

/**
 * Плотная непрозрачная карточка без блюра.
 */
@Composable
fun Modifier.solidCard(shape: Shape = WelveTecShapes.surface): Modifier {
    val colors = LocalWelveTecColors.current
    return this
        .clip(shape)
        .background(colors.card)
}
