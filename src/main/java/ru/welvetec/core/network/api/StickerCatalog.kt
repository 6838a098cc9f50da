/*
 * Serializable catalog of sticker packs and favorite items; either list may be missing from
 * decoded input and then becomes empty.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class StickerCatalog(
    val packs: List<StickerPack> = emptyList(),
    val favorites: List<StickerItem> = emptyList(),
)
