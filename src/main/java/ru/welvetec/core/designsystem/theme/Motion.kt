package ru.welvetec.core.designsystem.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Разрешены ли анимации; по умолчанию включены. */
val LocalMotionEnabled = staticCompositionLocalOf { true }
