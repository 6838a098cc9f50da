package ru.welvetec.android.ui.music

import ru.welvetec.core.network.api.MusicTrack

// Сливает библиотеку, плеер, локальный UI, коллекции и срок в итоговый `MusicUiState`.
internal class MusicStateCombiner {
    /**
     * Fields other than library, playback, collections and deadline are kept as they are in the
     * local UI state.
     */
    suspend operator fun invoke(
        library: List<MusicTrack>,
        playback: PlaybackSnapshot,
        ui: MusicUiState,
        collections: List<MusicPlaylist>,
        deadline: Long?
    ) = ui.copy(
        library = library,
        playback = playback,
        playlists = collections,
        sleepDeadline = deadline
    )
}
