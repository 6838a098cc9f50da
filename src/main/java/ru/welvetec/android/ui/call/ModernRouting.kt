package ru.welvetec.android.ui.call

import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Routing through the communication-device API of Android S and later. Changes Android reports
 * for the active device are passed on to [onChange].
 */
@RequiresApi(Build.VERSION_CODES.S)
internal class ModernRouting(
    private val audio: AudioManager,
    private val context: Context,
    private val onChange: () -> Unit,
) {
    private val listener = AudioManager.OnCommunicationDeviceChangedListener { onChange() }
    private var registered = false

    fun register() {
        if (registered) return
        audio.addOnCommunicationDeviceChangedListener(context.mainExecutor, listener)
        registered = true
    }

    fun unregister() {
        if (!registered) return
        audio.removeOnCommunicationDeviceChangedListener(listener)
        registered = false
    }

    fun devices(): List<CommunicationDevice> =
        audio.availableCommunicationDevices.map { it.asRoute() }

    fun active(): CommunicationDevice? = audio.communicationDevice?.asRoute()

    /**
     * Null clears the choice so Android routes by itself. An id that is no longer available
     * throws IllegalArgumentException; the result is false when Android refuses the device.
     */
    fun select(id: Int?): Boolean {
        if (id == null) {
            audio.clearCommunicationDevice()
            return true
        }
        val device = audio.availableCommunicationDevices.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("No communication device $id")
        return audio.setCommunicationDevice(device)
    }
}
