package ru.welvetec.android.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound setTheme reference. The receiver is typed Any?, so a wrong receiver fails only at invoke,
 * with a cast exception.
 */
internal class SetThemeFunction(viewModel: Any?) : FunctionReferenceImpl(1, viewModel, SettingsViewModel::class.java, "setTheme", "setTheme(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setTheme(value)
    }
}
