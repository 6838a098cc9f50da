/*
 * Converts an AudioDeviceInfo into a CommunicationDevice, using its product name as the name.
 */
@file:JvmName("CommunicationRoutingKt")

package ru.welvetec.android.ui.call

import android.media.AudioDeviceInfo

internal fun AudioDeviceInfo.asRoute() = CommunicationDevice(id, type, productName.toString())
