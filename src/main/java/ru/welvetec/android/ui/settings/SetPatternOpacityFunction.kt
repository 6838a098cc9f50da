package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setPatternOpacity reference. The name and "(I)V" descriptor must change together with the
 * method they name.
 */
internal class SetPatternOpacityFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setPatternOpacity", "setPatternOpacity(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setPatternOpacity(value)
    }
}
