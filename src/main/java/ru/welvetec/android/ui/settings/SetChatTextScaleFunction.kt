package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setChatTextScale reference. The receiver is checked only by the cast in invoke, never at
 * construction.
 */
internal class SetChatTextScaleFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setChatTextScale", "setChatTextScale(I)V", 0), Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setChatTextScale(value)
    }
}
