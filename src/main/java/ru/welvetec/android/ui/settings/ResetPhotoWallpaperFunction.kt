package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound resetPhotoWallpaper reference. Takes no arguments and fails at invoke if the receiver is
 * not a SettingsViewModel.
 */
internal class ResetPhotoWallpaperFunction(viewModel: Any?) : FunctionReferenceImpl(0, viewModel, SettingsViewModel::class.java, "resetPhotoWallpaper", "resetPhotoWallpaper()V", 0), Function0<Unit> {
    override fun invoke() {
        val model = receiver as SettingsViewModel
        model.resetPhotoWallpaper()
    }
}
