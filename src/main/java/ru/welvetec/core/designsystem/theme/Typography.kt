/*
 * Builds a Material 3 Typography in which every listed text style keeps its default size, weight
 * and spacing but uses one font family chosen by the setting string. The when picks the family
 * once, and each of the fifteen styles is then copied from the default Typography with that family
 * swapped in.
 */
package ru.welvetec.core.designsystem.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import ru.welvetec.core.designsystem.R

/** The app's own face, Inter, with its italic. */
private val Inter = FontFamily(
    Font(R.font.inter_variable),
    Font(R.font.inter_variable_italic, style = FontStyle.Italic),
)

/**
 * Material typography in the face the "uiFont" setting names: "rounded", "serif" and "mono" take
 * the platform's families; anything else ("system") is Inter.
 */
fun welveTecTypography(uiFont: String): Typography {
    // Matching is exact and case-sensitive, so "Serif" or any unknown value falls back to Inter.
    val family = when (uiFont) {
        "rounded" -> FontFamily.SansSerif
        "serif" -> FontFamily.Serif
        "mono" -> FontFamily.Monospace
        else -> Inter
    }
    val base = Typography()
    // Local extension that captures the chosen family; copy leaves every other attribute of the
    // style unchanged.
    fun TextStyle.inFamily() = copy(fontFamily = family)
    // Any style not named in this copy keeps the default Typography's font family.
    return base.copy(
        displayLarge = base.displayLarge.inFamily(),
        displayMedium = base.displayMedium.inFamily(),
        displaySmall = base.displaySmall.inFamily(),
        headlineLarge = base.headlineLarge.inFamily(),
        headlineMedium = base.headlineMedium.inFamily(),
        headlineSmall = base.headlineSmall.inFamily(),
        titleLarge = base.titleLarge.inFamily(),
        titleMedium = base.titleMedium.inFamily(),
        titleSmall = base.titleSmall.inFamily(),
        bodyLarge = base.bodyLarge.inFamily(),
        bodyMedium = base.bodyMedium.inFamily(),
        bodySmall = base.bodySmall.inFamily(),
        labelLarge = base.labelLarge.inFamily(),
        labelMedium = base.labelMedium.inFamily(),
        labelSmall = base.labelSmall.inFamily(),
    )
}
