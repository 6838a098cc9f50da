package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound enablePhotoWallpaper reference. Arity 0 and the "()V" descriptor match the no-argument
 * Function0 it implements.
 */
internal class EnablePhotoWallpaperFunction(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, SettingsViewModel::class.java, "enablePhotoWallpaper", "enablePhotoWallpaper()V", 0), Function0<Unit> {
    override fun invoke() {
        val model = receiver as SettingsViewModel
        model.enablePhotoWallpaper()
    }
}
