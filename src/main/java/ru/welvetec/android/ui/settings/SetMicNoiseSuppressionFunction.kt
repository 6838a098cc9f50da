package ru.welvetec.android.ui.settings

/**
 * Bound setMicNoiseSuppression reference. Its Boolean parameter must stay in step with the
 * method's.
 */
internal data class SetMicNoiseSuppressionFunction(private val receiver: Any?) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setMicNoiseSuppression(value)
    }
}
