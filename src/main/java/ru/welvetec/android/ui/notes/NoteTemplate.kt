/*
 * A preset note made of a key, a label resource, a colour and a starting text.
 */
package ru.welvetec.android.ui.notes

data class NoteTemplate(val key: String, val labelRes: Int, val color: NoteColor, val text: String)
