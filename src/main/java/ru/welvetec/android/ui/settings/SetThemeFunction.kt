/*
 * Forwards a String to setTheme on the receiver after casting it to SettingsViewModel.
 */
package ru.welvetec.android.ui.settings

internal data class SetThemeFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setTheme(value)
    }
}
