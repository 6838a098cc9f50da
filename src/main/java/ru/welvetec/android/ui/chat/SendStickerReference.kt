/*
 * Binds one ChatViewModel into a two-argument callable that forwards a sticker and its pack to
 * sendSticker on that instance.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack

internal class SendStickerReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        2,
        viewModel,
        ChatViewModel::class.java,
        "sendSticker",
        "sendSticker(Lru/welvetec/core/network/api/StickerItem;Lru/welvetec/core/network/api/StickerPack;)V",
        0
    ), (StickerItem, StickerPack) -> Any? {
    override fun invoke(p1: StickerItem, p2: StickerPack) {
        (this.receiver as ChatViewModel).sendSticker(p1, p2)
    }
}
