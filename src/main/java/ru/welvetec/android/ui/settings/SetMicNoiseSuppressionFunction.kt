package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setMicNoiseSuppression reference. The "(Z)V" descriptor and arity 1 must stay in step with
 * the method's Boolean parameter.
 */
internal class SetMicNoiseSuppressionFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setMicNoiseSuppression", "setMicNoiseSuppression(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setMicNoiseSuppression(value)
    }
}
