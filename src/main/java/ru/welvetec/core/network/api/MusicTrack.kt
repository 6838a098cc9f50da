/*
 * Holds one music track's data as a kotlinx.serialization class; only id is required, and other
 * missing fields decode to empty strings, null or the default provider.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * The generated serializer makes decoding fail when id is absent, because only id lacks a default.
 */
@Serializable
data class MusicTrack(
    val id: String,
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val fileUrl: String = "",
    val fileName: String?          = null,
    val fileSize: Long?            = null,
    val mimeType: String?          = null,
    val artworkUrl: String?        = null,
    val contentHash: String?       = null,
    val duration: Double?          = null,
    val provider: String           = "welvetec",
    val providerTrackId: String?   = null,
    val createdAt: String?         = null,
)
