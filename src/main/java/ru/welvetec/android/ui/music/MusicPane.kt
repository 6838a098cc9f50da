package ru.welvetec.android.ui.music

/**
 * Private to this file, so no code elsewhere can use these entries.
 */
private enum class MusicPane { Library, Catalog, Playlists }
