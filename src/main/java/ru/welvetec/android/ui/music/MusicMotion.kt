/*
 * Chooses the fade used in music UI, which is the theme's standard fade when motion is enabled and
 * an instant snap otherwise.
 */
package ru.welvetec.android.ui.music

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable
import ru.welvetec.core.designsystem.theme.LocalMotionEnabled
import ru.welvetec.core.designsystem.theme.WelveTecMotion

@Composable
internal fun musicFade(): FiniteAnimationSpec<Float> =
    if (LocalMotionEnabled.current) WelveTecMotion.standardFade() else snap()
