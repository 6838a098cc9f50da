/*
 * Fetches the catalog from stickersApi.store for loadStickers' second half.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.network.api.StickerCatalog

internal suspend fun ChatViewModel.loadStoreCatalog(): StickerCatalog = stickersApi.store()
