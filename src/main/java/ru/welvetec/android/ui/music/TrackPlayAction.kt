package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicTrack

/**
 * Plays a library row's track with the whole library as the queue; tapping the loaded track
 * toggles pause instead.
 */
internal class TrackPlayAction(
    private val viewModel: MusicViewModel,
    private val track: MusicTrack,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.play(track)
    }
}
