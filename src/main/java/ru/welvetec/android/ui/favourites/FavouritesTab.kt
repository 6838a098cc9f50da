package ru.welvetec.android.ui.favourites

/**
 * Which tab the Favourites screen shows.
 */
enum class FavouritesTab { Chat, Notes }
