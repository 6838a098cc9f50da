package ru.welvetec.android.ui.chat

import kotlinx.serialization.json.JsonObject

import ru.welvetec.core.network.api.StickerPack

/** Installs [pack] through the stickers API. */
suspend fun ChatViewModel.installStickerPack(pack: StickerPack): JsonObject =
    stickersApi.install(pack.id)
