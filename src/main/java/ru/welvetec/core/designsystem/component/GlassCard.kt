/*
 * Wraps caller content in a Box drawn with the liquidGlass modifier, clipped to the given shape,
 * which defaults to the theme's surface shape.
 */
package ru.welvetec.core.designsystem.component

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import ru.welvetec.core.designsystem.modifier.liquidGlass
import ru.welvetec.core.designsystem.theme.WelveTecShapes

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = WelveTecShapes.surface,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is chained before liquidGlass, so it wraps the glass effect, and
    // content stacks from the top-start corner.
    Box(
        modifier = modifier.liquidGlass(shape = shape),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
