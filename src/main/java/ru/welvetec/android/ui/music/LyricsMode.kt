/*
 * Lists two lyrics display modes: by line or by word.
 */
package ru.welvetec.android.ui.music

enum class LyricsMode {
    Lines,
    Words
}
