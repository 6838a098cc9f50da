package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setSurfaceMaterial reference. Invoke casts the receiver, so a receiver that is not a
 * SettingsViewModel throws there.
 */
internal class SetSurfaceMaterialFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setSurfaceMaterial", "setSurfaceMaterial(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setSurfaceMaterial(value)
    }
}
