/*
 * Holds the spacing scale and fixed control sizes in dp, each with a default.
 */
package ru.welvetec.core.designsystem.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Data class, so copy() can override single steps.
 */
data class WelveTecSpacing(
    val hairline: Dp = 1.dp,
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
    val xxl: Dp = 32.dp,
    val iconButton: Dp = 48.dp,
    val inputHeight: Dp = 56.dp,
)
