package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setGlassStrength reference. Arity 1 and the Int descriptor match the one-argument
 * Function1 this class implements.
 */
internal class SetGlassStrengthFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setGlassStrength", "setGlassStrength(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setGlassStrength(value)
    }
}
