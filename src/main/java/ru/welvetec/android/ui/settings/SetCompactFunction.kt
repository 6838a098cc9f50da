package ru.welvetec.android.ui.settings

/**
 * Bound setCompact reference. Equality compares the bound receiver.
 */
internal data class SetCompactFunction(private val receiver: Any?) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        val model = receiver as SettingsViewModel
        model.setCompact(value)
    }
}
