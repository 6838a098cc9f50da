package ru.welvetec.android.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to onPassword; arity 1 and the descriptor must match onPassword(String).
 */
internal class OnPasswordRef2(private val viewModel: AuthViewModel) :
    FunctionReferenceImpl(1, viewModel, AuthViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0),
    (String) -> Unit {

    override fun invoke(password: String) = viewModel.onPassword(password)
}
