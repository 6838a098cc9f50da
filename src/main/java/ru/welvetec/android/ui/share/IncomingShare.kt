/*
 * Limits for incoming shares: text length, per-file bytes and file count.
 */
package ru.welvetec.android.ui.share

const val MAX_SHARE_TEXT = 15_500

internal const val MAX_FILE_BYTES = 100L * 1024L * 1024L

private const val MAX_SHARED_FILES = 20
