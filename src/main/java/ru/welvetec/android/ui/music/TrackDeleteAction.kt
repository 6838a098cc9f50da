package ru.welvetec.android.ui.music

import androidx.compose.runtime.MutableState
import ru.welvetec.core.network.api.MusicTrack

/**
 * Asks to delete a library row's track: the screen confirms before anything is deleted.
 */
internal class TrackDeleteAction(
    private val track: MusicTrack,
    private val deleting: MutableState<MusicTrack?>,
) : Function0<Unit> {
    override fun invoke() {
        deleting.value = track
    }
}
