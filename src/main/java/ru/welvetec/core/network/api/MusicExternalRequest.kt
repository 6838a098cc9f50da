/*
 * Serializable record of one track's metadata, artwork and stream links, source and provider.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * Only duration may be null; every other field must hold a non-null string.
 */
@Serializable
data class MusicExternalRequest(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val duration: Double?,
    val artworkUrl: String,
    val streamUrl: String,
    val sourceUrl: String,
    val provider: String
)
