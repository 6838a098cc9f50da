/*
 * Click handler that plays the captured playlist, passing the captured track's id rather than null
 * so playback starts at that track.
 */
package ru.welvetec.android.ui.music

internal class PlaylistTrackPlayAction(
    private val onPlay: (MusicPlaylist, String?) -> Unit,
    private val selected: MusicPlaylist,
    private val track: PlaylistTrack,
) : Function0<Unit> {
    override fun invoke() {
        onPlay(selected, track.id)
    }
}
