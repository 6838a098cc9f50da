/*
 * Builds spring animation specs from three fixed stiffness and damping pairs, so motion is shared
 * across callers. The generic standard, quick and sheet functions return an AnimationSpec for any
 * value type, while the fade, offset and size variants return FiniteAnimationSpec. The offset and
 * size variants also pass a one-pixel visibility threshold, so the spring stops within a pixel.
 * Fling uses its own literal values. Each call returns a new spec.
 */
package ru.welvetec.core.designsystem.theme

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/** Tokenised spring motion. */
object WelveTecMotion {
    /** Stiffness/damping of the standard, quick and sheet springs. */
    const val STANDARD_STIFFNESS = 341f
    /**
     * Every damping ratio here is below 1, so each spring can overshoot slightly before settling.
     */
    const val STANDARD_DAMPING = 0.86f
    const val QUICK_STIFFNESS = 685f
    const val QUICK_DAMPING = 0.90f
    /**
     * This is the lowest stiffness of the three, so sheet motion is the slowest.
     */
    const val SHEET_STIFFNESS = 224f
    const val SHEET_DAMPING = 0.88f

    fun <T> standard(): AnimationSpec<T> = spring(dampingRatio = STANDARD_DAMPING, stiffness = STANDARD_STIFFNESS)

    fun <T> quick(): AnimationSpec<T> = spring(dampingRatio = QUICK_DAMPING, stiffness = QUICK_STIFFNESS)

    fun <T> sheet(): AnimationSpec<T> = spring(dampingRatio = SHEET_DAMPING, stiffness = SHEET_STIFFNESS)

    fun standardFade(): FiniteAnimationSpec<Float> =
        spring(dampingRatio = STANDARD_DAMPING, stiffness = STANDARD_STIFFNESS)

    fun standardOffset(): FiniteAnimationSpec<IntOffset> =
        spring(dampingRatio = STANDARD_DAMPING, stiffness = STANDARD_STIFFNESS, visibilityThreshold = IntOffset.VisibilityThreshold)

    fun quickOffset(): FiniteAnimationSpec<IntOffset> =
        spring(dampingRatio = QUICK_DAMPING, stiffness = QUICK_STIFFNESS, visibilityThreshold = IntOffset.VisibilityThreshold)

    fun standardSize(): FiniteAnimationSpec<IntSize> =
        spring(dampingRatio = STANDARD_DAMPING, stiffness = STANDARD_STIFFNESS, visibilityThreshold = IntSize.VisibilityThreshold)

    /** Spring for a fling release. */
    fun <T> fling(): AnimationSpec<T> = spring(dampingRatio = 0.78f, stiffness = 400f)
}
