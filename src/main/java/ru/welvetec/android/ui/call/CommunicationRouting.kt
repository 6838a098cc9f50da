/*
 * Puts the audio system into communication mode for one owner at a time and publishes the routes,
 * active route and selection as a StateFlow. start saves the previous mode and speakerphone flag,
 * registers device callbacks and refreshes. end undoes this, but only for the same owner. On API
 * 31 and up, listing and selecting routes go through ModernRouting; below that the only route is
 * the built-in speaker, toggled through speakerphone. Device changes, selections and ModernRouting
 * callbacks all call refresh, which rebuilds the state.
 */
package ru.welvetec.android.ui.call

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class CommunicationRouting @Inject constructor(
    @ApplicationContext context: Context,
) {
    private val audio = context.getSystemService(AudioManager::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null below API 31, which sends every path to the speakerphone branch.
     */
    private val modern = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        ModernRouting(audio, context) { refresh() }
    else null
    private val _state = MutableStateFlow(RoutingState())

    val state = _state.asStateFlow()

    private var previousMode = AudioManager.MODE_NORMAL

    private var previousSpeaker = false

    /**
     * The only route offered below API 31; select turns the speakerphone on only when given this
     * id, -1.
     */
    private val legacySpeaker = CommunicationDevice(
        id = -1,
        type = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        name = "",
    )

    private val devicesChanged = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
    }

    fun start(owner: RouteOwner) {
        // If another owner already holds routing, this throws IllegalStateException; the same
        // owner calling again returns with no effect.
        check(_state.value.owner == null || _state.value.owner == owner)
        if (_state.value.owner == owner) return
        previousMode = audio.mode
        previousSpeaker = audio.isSpeakerphoneOn
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        _state.value = RoutingState(owner = owner)
        audio.registerAudioDeviceCallback(devicesChanged, main)
        modern?.register()
        refresh()
    }

    fun end(owner: RouteOwner) {
        if (_state.value.owner != owner) return
        _state.value = RoutingState()
        modern?.unregister()
        audio.unregisterAudioDeviceCallback(devicesChanged)
        // Restores output before the mode, either clearing the selected device or, below API 31,
        // putting back the saved speakerphone flag.
        if (modern != null) modern.select(null) else audio.isSpeakerphoneOn = previousSpeaker
        audio.mode = previousMode
    }

    fun select(owner: RouteOwner, id: Int?) {
        val current = _state.value
        if (current.owner != owner) return
        val selected = try {
            if (modern != null) {
                modern.select(id)
            } else {
                audio.isSpeakerphoneOn = id == legacySpeaker.id
                true
            }
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
        // On failure the old selection stays and failed is set; for example, select(owner, 7)
        // throwing SecurityException leaves selectedId unchanged.
        _state.value = current.copy(
            selectedId = if (selected) id else current.selectedId,
            failed = !selected,
        )
        refresh()
    }

    private fun refresh() {
        val current = _state.value
        if (current.owner == null) return
        val devices = modern?.devices() ?: listOf(legacySpeaker)
        val active = if (modern != null) modern.active()
        else if (audio.isSpeakerphoneOn) legacySpeaker else null
        // Keeps selectedId only while a device with that id is still listed, so a removed device
        // clears the selection.
        val selected = current.selectedId?.takeIf { id -> devices.any { it.id == id } }
        _state.value = current.copy(
            devices = devices,
            selectedId = selected,
            active = active,
        )
    }
}
