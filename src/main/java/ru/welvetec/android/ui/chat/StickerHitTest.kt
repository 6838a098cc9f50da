/*
 * Finds the sticker whose reported cell bounds contain the given point and shows that sticker in
 * the preview state.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import ru.welvetec.core.network.api.StickerItem

private class StickerHitTest(
    private val cells: MutableMap<String, Pair<Rect, StickerItem>>,
    private val preview: MutableState<StickerItem?>,
) : (Offset) -> Unit {
    override fun invoke(point: Offset) {
        // Вне ячеек превью не меняется.
        cells.values.firstOrNull { it.first.contains(point) }?.second?.let { preview.value = it }
    }
}
