/*
 * Binds a sticker and its pack into a no-argument callback, so a tap passes both to the sticker
 * handler.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack

private class StickerSendTapAction(
    private val onSticker: (StickerItem, StickerPack) -> Unit,
    private val sticker: StickerItem,
    private val pack: StickerPack,
) : () -> Unit {
    override fun invoke() {
        onSticker(sticker, pack)
    }
}
