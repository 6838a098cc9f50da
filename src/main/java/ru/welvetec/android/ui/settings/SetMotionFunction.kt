package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setMotion reference. The descriptor "(Z)V" marks a single Boolean parameter, matching
 * Function1<Boolean, Unit>.
 */
internal class SetMotionFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setMotion", "setMotion(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setMotion(value)
    }
}
