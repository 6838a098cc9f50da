/*
 * Runs resetPhotoWallpaper on the bound view model, and instances are equal when their receivers
 * are equal.
 */
package ru.welvetec.android.ui.settings

internal data class ResetPhotoWallpaperFunction(private val receiver: Any?) : Function0<Unit> {
    override fun invoke() {
        val model = receiver as SettingsViewModel
        model.resetPhotoWallpaper()
    }
}
