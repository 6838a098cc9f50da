/*
 * On dispose, reads the callback from State so the latest one runs, then reports null bounds so
 * the cell's entry is removed.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect

private class StickerCellDisposable(
    private val reportBounds: State<(Rect?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        reportBounds.value(null)
    }
}
