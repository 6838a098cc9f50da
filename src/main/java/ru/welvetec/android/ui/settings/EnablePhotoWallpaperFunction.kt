package ru.welvetec.android.ui.settings

/**
 * Bound enablePhotoWallpaper reference. It implements the no-argument
 * Function0.
 */
internal data class EnablePhotoWallpaperFunction(private val receiver: Any?) : Function0<Unit> {
    override fun invoke() {
        val model = receiver as SettingsViewModel
        model.enablePhotoWallpaper()
    }
}
