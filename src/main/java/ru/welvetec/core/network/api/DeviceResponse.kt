/*
 * Serializable device record; only id is required, and missing fields fall back to defaults.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(
    val id: String,
    val deviceInfo: String? = null,
    val lastActive: String? = null,
    val current: Boolean = false,
)
