package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setSurfaceTransparency reference. The descriptor "(I)V" must stay in step with the
 * method's single Int parameter.
 */
internal class SetSurfaceTransparencyFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setSurfaceTransparency", "setSurfaceTransparency(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setSurfaceTransparency(value)
    }
}
