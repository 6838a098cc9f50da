package ru.welvetec.core.designsystem.theme

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Типографические токены заголовков секций. */
data class WelveTecTypeTokens(
    val sectionHeaderSize: TextUnit = 11.sp,
    val sectionHeaderTracking: TextUnit = 1.3.sp,
)
