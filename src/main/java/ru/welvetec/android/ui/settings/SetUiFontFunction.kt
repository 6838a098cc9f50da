package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setUiFont reference. A null receiver fails at invoke with NullPointerException, not at
 * construction.
 */
internal class SetUiFontFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setUiFont", "setUiFont(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setUiFont(value)
    }
}
