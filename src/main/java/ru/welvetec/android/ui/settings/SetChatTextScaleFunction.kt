/*
 * Passes each Int to setChatTextScale on the receiver after casting it to SettingsViewModel.
 */
package ru.welvetec.android.ui.settings

internal data class SetChatTextScaleFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setChatTextScale(value)
    }
}
