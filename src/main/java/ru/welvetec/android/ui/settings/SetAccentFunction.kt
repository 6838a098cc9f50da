package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setAccent reference. The name and descriptor strings must match the method exactly,
 * "(Ljava/lang/String;)V".
 */
internal class SetAccentFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setAccent", "setAccent(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setAccent(value)
    }
}
