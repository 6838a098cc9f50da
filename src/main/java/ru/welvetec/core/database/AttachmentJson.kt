/*
 * Holds one attachment's id and URL, plus an optional type, name, MIME type and size.
 */
package ru.welvetec.core.database

data class AttachmentJson(
    val id: String,
    val url: String,
    val type: String?,
    val name: String?,
    val mimeType: String?,
    val size: Long?,
)
