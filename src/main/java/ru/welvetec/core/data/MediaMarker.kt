/*
 * Three media marker kinds: None, Circle and Voice.
 */
package ru.welvetec.core.data

enum class MediaMarker { None, Circle, Voice }
