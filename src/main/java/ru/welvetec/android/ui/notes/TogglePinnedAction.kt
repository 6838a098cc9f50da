/*
 * Callable that passes its note to the view model's togglePinned each time it is invoked.
 */
package ru.welvetec.android.ui.notes

class TogglePinnedAction(
    private val viewModel: NotesViewModel,
    private val note: NoteItem
) : () -> Unit {
    override fun invoke() {
        viewModel.togglePinned(note)
    }
}
