/*
 * Serializable reply holding a media url and an optional poster, defaulting to null.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val url: String,
    val poster: String? = null,
)
