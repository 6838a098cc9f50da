package ru.welvetec.android.ui.music

/**
 * Declared in playback order: Waiting, then Current, then Sung.
 */
enum class LyricWordState {
    /** Еще не спето.  */
    Waiting,

    /** Сейчас подсвечивается.  */
    Current,

    /** Уже пройдено.  */
    Sung
}
