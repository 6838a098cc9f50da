package ru.welvetec.android.ui

/** Фаза корневого экрана. */
enum class RootPhase {
    /**
     * Declaration order fixes ordinal values and compareTo between phases.
     */
    Loading,

    Auth,

    Chats,
}
