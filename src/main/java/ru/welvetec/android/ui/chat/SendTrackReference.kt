/*
 * Binds one ChatViewModel into a single-argument callable; each invocation passes the received
 * MusicTrack unchanged to that instance's sendTrack.
 */
package ru.welvetec.android.ui.chat

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.welvetec.core.network.api.MusicTrack

internal class SendTrackReference(viewModel: ChatViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        ChatViewModel::class.java,
        "sendTrack",
        "sendTrack(Lru/welvetec/core/network/api/MusicTrack;)V",
        0
    ), (MusicTrack) -> Any? {
    override fun invoke(p1: MusicTrack) {
        (this.receiver as ChatViewModel).sendTrack(p1)
    }
}
