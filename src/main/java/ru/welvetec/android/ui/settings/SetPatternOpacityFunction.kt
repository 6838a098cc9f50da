package ru.welvetec.android.ui.settings

/**
 * Bound setPatternOpacity reference. The Int parameter must change together with the
 * method it calls.
 */
internal data class SetPatternOpacityFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setPatternOpacity(value)
    }
}
