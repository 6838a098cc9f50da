/*
 * Passes each Int to setPhotoWallpaperDim on the receiver, which must be a SettingsViewModel.
 */
package ru.welvetec.android.ui.settings

internal data class SetPhotoWallpaperDimFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setPhotoWallpaperDim(value)
    }
}
