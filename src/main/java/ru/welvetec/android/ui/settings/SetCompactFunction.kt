package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setCompact reference. Reference equality compares the target name, descriptor and bound
 * receiver.
 */
internal class SetCompactFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setCompact", "setCompact(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setCompact(value)
    }
}
