package ru.welvetec.android.ui.settings

/**
 * Bound setSurfaceTransparency reference. The Int parameter must stay in step with the
 * method's single Int parameter.
 */
internal data class SetSurfaceTransparencyFunction(private val receiver: Any?) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        val model = receiver as SettingsViewModel
        model.setSurfaceTransparency(value)
    }
}
