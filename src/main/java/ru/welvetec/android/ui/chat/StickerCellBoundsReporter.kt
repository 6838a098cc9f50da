/*
 * Keeps a shared map of sticker cells up to date: each report stores the cell's bounds and sticker
 * under its key and replaces any older entry.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.ui.geometry.Rect

import ru.welvetec.core.network.api.StickerItem

private class StickerCellBoundsReporter(
    private val cells: MutableMap<String, Pair<Rect, StickerItem>>,
    private val cellKey: String,
    private val sticker: StickerItem,
) : (Rect?) -> Unit {
    override fun invoke(bounds: Rect?) {
        // StickerCellDisposable sends null on disposal, so a cell that has left the screen drops
        // out of the map.
        if (bounds == null) {
            cells.remove(cellKey)
        } else {
            cells[cellKey] = bounds to sticker
        }
    }
}
