package ru.welvetec.android.ui.music

// Удаляет трек через репозиторий; возвращает признак успешного удаления.
internal class MusicDeleteCall(
    private val model: MusicViewModel,
    private val track: String
) {
    /**
     * The result comes straight from the repository, and no local state is updated here.
     */
    suspend operator fun invoke(): Boolean = model.repository.delete(track)
}
