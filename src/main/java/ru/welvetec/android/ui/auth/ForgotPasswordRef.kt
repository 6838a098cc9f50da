package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to forgotPassword; arity 0 matches the no-argument descriptor forgotPassword()V.
 */
internal class ForgotPasswordRef(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "forgotPassword", "forgotPassword()V", 0),
    () -> Unit {

    override fun invoke() = viewModel.forgotPassword()
}
