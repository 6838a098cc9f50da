/*
 * A fixed order of all five note colours, starting with Default.
 */
package ru.welvetec.android.ui.notes

val NoteColorOrder = listOf(NoteColor.Default, NoteColor.Blue, NoteColor.Green, NoteColor.Red, NoteColor.Yellow)
