package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setUiScale reference. Invoke passes the Int through unchanged, so any range checks belong
 * to the view model.
 */
internal class SetUiScaleFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setUiScale", "setUiScale(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setUiScale(value)
    }
}
