/*
 * Binds one ChatViewModel into a no-argument callable; each invocation casts the stored receiver
 * back and calls its loadStickers method.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LoadStickersReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        ChatViewModel::class.java,
        "loadStickers",
        "loadStickers()V",
        0
    ), () -> Any? {
    override fun invoke() {
        (this.receiver as ChatViewModel).loadStickers()
    }
}
