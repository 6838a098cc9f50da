/*
 * Adapts the view model's refresh into a plain no-argument callback.
 */
package ru.welvetec.android.ui.music

internal class MusicScreenRefreshFunction(
    private val viewModel: MusicViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
