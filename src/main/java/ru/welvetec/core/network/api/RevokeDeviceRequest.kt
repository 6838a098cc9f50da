/*
 * Serializable value holding one required device identifier string.
 */
package ru.welvetec.core.network.api

import kotlinx.serialization.Serializable

@Serializable
data class RevokeDeviceRequest(
    val deviceId: String,
)
