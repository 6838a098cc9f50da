package ru.welvetec.android.ui.auth

/**
 * Bound reference to onFactorCode; equal when bound to the same view model.
 */
internal data class OnFactorCodeRef(private val viewModel: AuthViewModel) : (String) -> Unit {

    override fun invoke(code: String) = viewModel.onFactorCode(code)
}
