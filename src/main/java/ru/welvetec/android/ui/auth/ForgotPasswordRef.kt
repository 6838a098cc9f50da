package ru.welvetec.android.ui.auth

/**
 * Bound reference to forgotPassword; equal when bound to the same view model.
 */
internal data class ForgotPasswordRef(private val viewModel: AuthViewModel) : () -> Unit {

    override fun invoke() = viewModel.forgotPassword()
}
