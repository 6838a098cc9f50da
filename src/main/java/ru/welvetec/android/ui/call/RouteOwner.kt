package ru.welvetec.android.ui.call

/**
 * Who holds the process-wide communication route: a direct call or a voice channel. Only one
 * owner holds it at a time.
 */
enum class RouteOwner {
    Call,
    Channel,
}
