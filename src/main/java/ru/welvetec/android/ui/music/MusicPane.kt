package ru.welvetec.android.ui.music

/**
 * The three panes of the music tab.
 */
internal enum class MusicPane { Library, Catalog, Playlists }
