/*
 * Binds one ChatViewModel into a no-argument callable whose invocation casts the stored receiver
 * back and calls undoDelete.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UndoDeleteReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        ChatViewModel::class.java,
        "undoDelete",
        "undoDelete()V",
        0
    ), () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).undoDelete()
    }
}
