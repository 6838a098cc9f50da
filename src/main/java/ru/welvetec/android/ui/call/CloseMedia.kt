/*
 * Releases a call's media by calling its own close method.
 */
package ru.welvetec.android.ui.call

internal fun closeMedia(media: DirectCallMedia) {
    media.close()
}
