package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setPhotoWallpaperDim reference. Invoke forwards the Int as given, so clamping is left to
 * the view model.
 */
internal class SetPhotoWallpaperDimFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setPhotoWallpaperDim", "setPhotoWallpaperDim(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setPhotoWallpaperDim(value)
    }
}
