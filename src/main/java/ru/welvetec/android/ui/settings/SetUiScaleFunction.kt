/*
 * Forwards each Int to setUiScale on the receiver after casting it to SettingsViewModel.
 */
package ru.welvetec.android.ui.settings

internal data class SetUiScaleFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setUiScale(value)
    }
}
