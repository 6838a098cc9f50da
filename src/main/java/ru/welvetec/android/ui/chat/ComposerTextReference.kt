/*
 * Binds one ChatViewModel into a single-String callable whose invocation forwards the received
 * text unchanged to that instance's onComposerText.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ComposerTextReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        ChatViewModel::class.java,
        "onComposerText",
        "onComposerText(Ljava/lang/String;)V",
        0
    ), (String) -> Any? {
    override fun invoke(p1: String) {
        (this.receiver as ChatViewModel).onComposerText(p1)
    }
}
