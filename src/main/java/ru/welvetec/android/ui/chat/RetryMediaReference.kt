/*
 * Binds one ChatViewModel into a no-argument callable whose invocation casts the stored receiver
 * back and calls retryMedia on it.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RetryMediaReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        ChatViewModel::class.java,
        "retryMedia",
        "retryMedia()V",
        0
    ), () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).retryMedia()
    }
}
