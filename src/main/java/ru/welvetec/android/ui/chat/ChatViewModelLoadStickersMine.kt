/*
 * Fetches the catalog from stickersApi.mine for loadStickers' first half.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.network.api.StickerCatalog

internal suspend fun ChatViewModel.loadMineCatalog(): StickerCatalog = stickersApi.mine()
