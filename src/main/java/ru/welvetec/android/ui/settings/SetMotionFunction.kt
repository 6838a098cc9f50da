package ru.welvetec.android.ui.settings

/**
 * Bound setMotion reference. A single Boolean parameter, matching
 * Function1<Boolean, Unit>.
 */
internal data class SetMotionFunction(private val receiver: Any?) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setMotion(value)
    }
}
