package ru.welvetec.android.ui.call

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.util.ReflectionHelpers

/** The devices of the phone the app runs on in call and voice tests: its cameras and audio outputs. */
object Phone {
    /** Cameras "0", "1", ... facing as given (CameraMetadata.LENS_FACING_*). */
    fun cameras(context: Context, vararg facing: Int) {
        val manager = shadowOf(context.getSystemService(CameraManager::class.java))
        facing.forEachIndexed { id, lens ->
            manager.addCamera(id.toString(), ShadowCameraCharacteristics.newCameraCharacteristics().also {
                shadowOf(it).set(CameraCharacteristics.LENS_FACING, lens)
            })
        }
    }

    /** Audio outputs of the given types (AudioDeviceInfo.TYPE_*), with ids 1, 2, ... */
    fun audioOutputs(context: Context, vararg types: Int) {
        shadowOf(context.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            types.mapIndexed { index, type ->
                AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
                    val port = ReflectionHelpers.getField<Any>(it, "mPort")
                    ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", index + 1)
                }
            },
        )
    }

    fun audioOutput(context: Context): AudioDeviceInfo? = context.getSystemService(AudioManager::class.java).communicationDevice
}
