package ru.welvetec.android.ui.media

// Потолок длительности видео-кружка, мс.
internal const val TELEGRAM_VIDEO_NOTE_MAX_MS = 60_000L
