package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * A catalog search hit. trackId is set when the account's library already holds it.
 */
@Serializable
data class MusicCatalogTrack(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val duration: Double? = null,
    val artworkUrl: String = "",
    val streamUrl: String = "",
    val sourceUrl: String = "",
    val provider: String = "",
    val fileName: String? = null,
    val trackId: String? = null,
    val cloudManaged: Boolean = false,
) {
    /** Identifies the hit across providers. */
    val key: String get() = "$provider:$id"
}
