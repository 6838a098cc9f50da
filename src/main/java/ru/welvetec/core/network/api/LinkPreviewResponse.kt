/*
 * Serializable link preview whose url is non-null, while title, description, image and siteName
 * default to null.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreviewResponse(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val siteName: String? = null
)

typealias LinkPreview = LinkPreviewResponse
