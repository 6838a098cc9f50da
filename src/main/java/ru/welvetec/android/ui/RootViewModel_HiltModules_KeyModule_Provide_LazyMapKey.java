/*
 * Holds RootViewModel's fully qualified name as the text of KeyModule's lazy class key.
 */
package ru.welvetec.android.ui;

public final class RootViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.welvetec.android.ui.RootViewModel";

  static RootViewModel keepFieldType;
}
