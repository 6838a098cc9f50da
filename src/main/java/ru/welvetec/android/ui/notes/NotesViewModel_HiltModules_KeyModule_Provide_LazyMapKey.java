/*
 * Holds NotesViewModel's class name as the string key for the marker map.
 */
package ru.welvetec.android.ui.notes;

public final class NotesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NotesViewModel keepFieldType = null;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.notes.NotesViewModel";
}
