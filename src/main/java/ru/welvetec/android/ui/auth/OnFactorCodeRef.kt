package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onFactorCode; arity 1 and the descriptor must match onFactorCode(String).
 */
internal class OnFactorCodeRef(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onFactorCode", "onFactorCode(Ljava/lang/String;)V", 0),
    (String) -> Unit {

    override fun invoke(code: String) = viewModel.onFactorCode(code)
}
