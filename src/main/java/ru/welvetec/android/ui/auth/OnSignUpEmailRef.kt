package ru.welvetec.android.ui.auth

/**
 * Bound reference to viewModel.onEmail; equal when bound to the same view model.
 */
internal data class OnSignUpEmailRef(private val viewModel: AuthViewModel) : (String) -> Unit {

    override fun invoke(email: String) = viewModel.onEmail(email)
}
