package ru.welvetec.android.ui.settings

/**
 * Bound setAccent reference. Two instances are equal when bound to the same
 * receiver.
 */
internal data class SetAccentFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setAccent(value)
    }
}
