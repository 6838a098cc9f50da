package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to viewModel.onCode; arity 1 and the descriptor must match onCode(String).
 */
internal class OnCodeRef1(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onCode", "onCode(Ljava/lang/String;)V", 0),
    (String) -> Unit {

    override fun invoke(code: String) = viewModel.onCode(code)
}
