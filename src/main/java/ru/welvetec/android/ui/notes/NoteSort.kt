/*
 * The available ways to sort the notes list.
 */
package ru.welvetec.android.ui.notes

enum class NoteSort { Updated, Title, Colour }
