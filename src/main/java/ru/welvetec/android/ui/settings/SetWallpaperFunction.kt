package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setWallpaper reference. Invoke forwards the String unchanged, and the receiver must be a
 * SettingsViewModel or the cast throws.
 */
internal class SetWallpaperFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setWallpaper", "setWallpaper(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setWallpaper(value)
    }
}
