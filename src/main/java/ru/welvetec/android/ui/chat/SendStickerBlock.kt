package ru.welvetec.android.ui.chat

import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.welvetec.core.network.api.StickerItem
import ru.welvetec.core.network.api.StickerPack
import ru.welvetec.core.network.auth.withAccount

internal suspend fun sendStickerBlock(pack: StickerPack, owner: String, epoch: Long, model: ChatViewModel, id: String, sticker: StickerItem) {
    try {
        // Packs that are neither installed nor the user's own go through the account step first.
        if (!pack.installed && !pack.mine)
            withAccount(owner, epoch, stickerAccountAction(model, pack))
        // The account step can suspend, so the session may have changed meanwhile; a stale owner
        // or epoch drops the send.
        if (!model.session.isCurrent(owner, epoch)) return
        val payload = buildJsonObject {
            put("url", sticker.url)
            put("emoji", sticker.emoji)
            put("id", sticker.id)
            put("packId", sticker.packId)
            put("w", sticker.width)
            put("h", sticker.height)
            put("animated", sticker.animated)
        }
        // URL-encoded JSON with spaces written as %20.
        val encoded = URLEncoder.encode(payload.toString(), "UTF-8").replace("+", "%20")
        model.messages.send(id, owner, "mw:sticker:$encoded")
    } catch (c: CancellationException) {
        throw c
    } catch (_: Exception) {
        // A failure from an outdated session must not flag an error for the current account.
        if (model.session.isCurrent(owner, epoch))
            model._stickersError.value = true
    }
}

/**
 * The account step before a sticker from a pack the user does not have yet: installs the pack, so
 * the sticker is sent from an installed pack.
 */
internal fun stickerAccountAction(model: ChatViewModel, pack: StickerPack): suspend () -> Unit = {
    model.installStickerPack(pack)
}
