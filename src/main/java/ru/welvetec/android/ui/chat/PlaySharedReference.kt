/*
 * Exposes the view model's shared music playback as a plain callable.
 */
package ru.welvetec.android.ui.chat

import ru.welvetec.core.data.SharedMusic

@JvmInline
internal value class PlaySharedReference(private val viewModel: ChatViewModel) {
    operator fun invoke(music: SharedMusic) = viewModel.playShared(music)
}
