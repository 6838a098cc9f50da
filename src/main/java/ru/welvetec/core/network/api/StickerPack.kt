/*
 * Decodes a sticker pack; only id is required, and stickers defaults to an empty list.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class StickerPack(
    val id: String,
    val title: String = "",
    val installed: Boolean = false,
    val mine: Boolean = false,
    val stickers: List<StickerItem> = emptyList(),
)
