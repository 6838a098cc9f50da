/*
 * Converts integer layout bounds into a float Rect and stores it in shared Compose state, so
 * anything reading that state recomposes with the new focused region.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntRect

/** Stores the given bounds as the focused fade rectangle. */
@JvmInline
internal value class FocusedFadeBoundsUpdater(private val focusedFadeBounds: MutableState<Rect?>) : (IntRect) -> Unit {
    override fun invoke(bounds: IntRect) {
        focusedFadeBounds.value = Rect(
            bounds.left.toFloat(), bounds.top.toFloat(),
            bounds.right.toFloat(), bounds.bottom.toFloat(),
        )
    }
}
