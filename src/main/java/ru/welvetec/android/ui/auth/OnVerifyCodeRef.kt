package ru.welvetec.android.ui.auth

/**
 * Bound reference to viewModel.onCode; equal when bound to the same view model.
 */
internal data class OnVerifyCodeRef(private val viewModel: AuthViewModel) : (String) -> Unit {

    override fun invoke(code: String) = viewModel.onCode(code)
}
