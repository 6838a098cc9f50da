/*
 * Models a file attachment for JSON serialization. Encoding writes the fileUrl, fileType, fileName
 * and fileSize keys, and decoding also accepts url, type, name and size.
 */
package ru.welvetec.core.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every property has a default, so decoding succeeds when any key is missing: id and url become
 * empty strings, and the rest become null.
 */
@Serializable
@OptIn(ExperimentalSerializationApi::class)
data class Attachment(
    val id: String = "",
    @SerialName("fileUrl") @JsonNames("url") val url: String = "",
    @SerialName("fileType") @JsonNames("type") val type: String? = null,
    @SerialName("fileName") @JsonNames("name") val name: String? = null,
    val mimeType: String? = null,
    @SerialName("fileSize") @JsonNames("size") val size: Long? = null,
)
