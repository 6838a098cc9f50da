/*
 * Forwards each String to setUiFont, and two instances are equal when their receivers match.
 */
package ru.welvetec.android.ui.settings

internal data class SetUiFontFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setUiFont(value)
    }
}
