package ru.welvetec.core.database

internal fun orNullMark(value: String?) = value ?: NULL_MARK
/**
 * Reverses orNullMark, so the marker decodes back to null.
 */
internal fun orNull(value: String?) = value.takeUnless { it == NULL_MARK }
private const val RECORD = '\u001e'
private const val FIELD = '\u001f'
// Stands in for a null value inside an encoded field
private const val NULL_MARK = "\u0000"
