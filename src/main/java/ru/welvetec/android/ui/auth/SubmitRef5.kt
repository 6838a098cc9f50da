package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.submit; arity 0 matches the no-argument descriptor submit()V.
 */
internal class SubmitRef5(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(0, viewModel, AuthViewModel::class.java, "submit", "submit()V", 0),
    () -> Unit {

    override fun invoke() = viewModel.submit()
}
