/*
 * Click callback bound to one user; each call passes that user to viewModel.toggle.
 */
package ru.welvetec.android.ui.group

import ru.welvetec.core.model.User

internal class GroupCreateResultToggle(private val viewModel: GroupCreateViewModel, private val user: User) : () -> Unit {
    override fun invoke() = viewModel.toggle(user)
}
