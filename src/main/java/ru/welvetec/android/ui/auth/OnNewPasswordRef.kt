package ru.welvetec.android.ui.auth

/**
 * Bound reference to onPassword; equal when bound to the same view model.
 */
internal data class OnNewPasswordRef(private val viewModel: AuthViewModel) : (String) -> Unit {

    override fun invoke(password: String) = viewModel.onPassword(password)
}
