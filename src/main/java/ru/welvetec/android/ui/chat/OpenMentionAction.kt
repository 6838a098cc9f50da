package ru.welvetec.android.ui.chat

/**
 * Handler for a tapped `@username` mention inside a message: hands the username and the
 * profile opener to the viewmodel.
 */
internal class OpenMentionAction(
    private val viewModel: ChatViewModel,
    private val onOpenProfile: (String) -> Unit,
) : (String) -> Unit {
    /**
     * Whether and when onOpenProfile runs is decided by ChatViewModel.openMention.
     */
    override fun invoke(username: String) = viewModel.openMention(username, onOpenProfile)
}
