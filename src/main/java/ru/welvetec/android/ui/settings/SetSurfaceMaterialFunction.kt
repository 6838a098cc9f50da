/*
 * Passes each String to setSurfaceMaterial, and data-class equality compares only the bound
 * receiver object.
 */
package ru.welvetec.android.ui.settings

internal data class SetSurfaceMaterialFunction(private val receiver: Any?) : Function1<String, Unit> {
    override fun invoke(value: String) {
        val model = receiver as SettingsViewModel
        model.setSurfaceMaterial(value)
    }
}
