/*
 * Writes a sticker into the shared preview state, or null to hide the preview, which recomposes
 * whatever reads that state.
 */
package ru.welvetec.android.ui.chat

import androidx.compose.runtime.MutableState

import ru.welvetec.core.network.api.StickerItem

private class StickerPreviewSetter(
    private val preview: MutableState<StickerItem?>,
) : (StickerItem?) -> Unit {
    override fun invoke(item: StickerItem?) {
        preview.value = item
    }
}
