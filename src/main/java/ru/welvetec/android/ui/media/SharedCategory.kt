/*
 * Three fixed categories, Media, Files and Links, declared in that order.
 */
package ru.welvetec.android.ui.media

enum class SharedCategory {
    Media,
    Files,
    Links,
}
