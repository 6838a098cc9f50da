/*
 * Wraps a video track of any type with its set of stream names.
 */
package ru.welvetec.android.ui.call

data class CallVideoTrack<T>(
    val track: T,
    val streams: Set<String>,
)
