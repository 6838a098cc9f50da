package ru.welvetec.android.ui.settings

/**
 * Bound setMsgDensity reference. The parameter type must be changed together with the
 * method's.
 */
internal data class SetMsgDensityFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setMsgDensity(value)
    }
}
