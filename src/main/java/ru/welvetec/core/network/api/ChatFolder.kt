/*
 * Carries one chat folder's fields as a kotlinx.serialization data value.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

/**
 * Icon, color and hidden default to null, so decoding succeeds without them.
 */
@Serializable
data class ChatFolder(
    val id: String,
    val name: String,
    val rules: List<String>,
    val include: List<String>,
    val exclude: List<String>,
    val showCount: Boolean,
    val icon: String? = null,
    val color: String? = null,
    val hidden: Boolean? = null,
)
