/*
 * Binds one ChatViewModel into a no-argument callable whose invocation calls send on that same
 * instance.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SendReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        ChatViewModel::class.java,
        "send",
        "send()V",
        0
    ), () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).send()
    }
}
