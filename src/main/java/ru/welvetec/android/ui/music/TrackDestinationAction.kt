package ru.welvetec.android.ui.music

import androidx.compose.runtime.MutableState
import ru.welvetec.core.network.api.MusicTrack

/**
 * Opens the playlist destination sheet for a library row's track by handing the track to the
 * screen state that shows it.
 */
internal class TrackDestinationAction(
    private val track: MusicTrack,
    private val destination: MutableState<MusicTrack?>,
) : Function0<Unit> {
    override fun invoke() {
        destination.value = track
    }
}
