package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicTrack

/**
 * Queues a library row's track: true puts it right after the playing track, false at the end.
 */
internal class TrackQueueAction(
    private val viewModel: MusicViewModel,
    private val track: MusicTrack,
) : Function1<Boolean, Unit> {
    override fun invoke(next: Boolean) {
        viewModel.enqueue(track, next)
    }
}
