/*
 * Reads colors, spacing and glass tier from their composition locals at the call site.
 */
package ru.welvetec.core.designsystem.theme

import androidx.compose.runtime.Composable

/**
 * Доступ к токенам дизайн-системы из любого [Composable].
 */
object WelveTecThemeTokens {
    /**
     * Composable getters, so they can only be read during composition.
     */
    val colors: WelveTecColors
        @Composable
        get() = LocalWelveTecColors.current

    val spacing: WelveTecSpacing
        @Composable
        get() = LocalWelveTecSpacing.current

    val glassTier: GlassTier
        @Composable
        get() = LocalGlassTier.current
}
