/*
 * Decodes one sticker from JSON; every field except url has a default, so only url must be
 * present.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class StickerItem(
    val id: String = "",
    val packId: String = "",
    val url: String,
    val emoji: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val animated: Boolean = false,
)
