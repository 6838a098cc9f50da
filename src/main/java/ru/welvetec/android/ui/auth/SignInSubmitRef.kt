package ru.welvetec.android.ui.auth

/**
 * Bound reference to viewModel.submit; equal when bound to the same view model.
 */
internal data class SignInSubmitRef(private val viewModel: AuthViewModel) : () -> Unit {

    override fun invoke() = viewModel.submit()
}
