package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.onEmail; arity 1 and the descriptor must match onEmail(String).
 */
internal class OnEmailRef1(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onEmail", "onEmail(Ljava/lang/String;)V", 0),
    (String) -> Unit {

    override fun invoke(email: String) = viewModel.onEmail(email)
}
