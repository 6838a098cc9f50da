package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setMsgDensity reference. The name and descriptor strings must be changed together with the
 * method's name or parameter type.
 */
internal class SetMsgDensityFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setMsgDensity", "setMsgDensity(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setMsgDensity(value)
    }
}
