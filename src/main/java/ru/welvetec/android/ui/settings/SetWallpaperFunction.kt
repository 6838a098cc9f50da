/*
 * Forwards a String to setWallpaper, and a receiver of any other type fails the cast.
 */
package ru.welvetec.android.ui.settings

internal data class SetWallpaperFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setWallpaper(value)
    }
}
