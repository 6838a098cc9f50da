package ru.welvetec.android.ui.settings

/**
 * Bound setGlassStrength reference. It implements the one-argument Function1 over the Int
 * strength.
 */
internal data class SetGlassStrengthFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setGlassStrength(value)
    }
}
