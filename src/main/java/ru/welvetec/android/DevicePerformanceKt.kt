/*
 * Supplies a composition local for DevicePerformance, null when no provider is set, plus a helper
 * listing display modes that match the current resolution.
 */
@file:JvmName("DevicePerformanceKt")

package ru.welvetec.android

import android.view.Display
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalDevicePerformance: ProvidableCompositionLocal<DevicePerformance?> =
    staticCompositionLocalOf { null }

fun Display.modesAtCurrentResolution(): List<Display.Mode> {
    val current = mode
    // Keeps modes whose physical size equals the active mode, so the results differ mainly in
    // refresh rate.
    return supportedModes.filter {
        it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight
    }
}
