/*
 * Holds two callbacks, one starting a call with a peer, one answering, each with a video flag.
 */
package ru.welvetec.android.ui.call

import ru.welvetec.core.model.User

class CallActions(
    val start: (
        id: String,
        peer: User,
        video: Boolean,
    ) -> Unit,
    val answer: (video: Boolean) -> Unit,
)
