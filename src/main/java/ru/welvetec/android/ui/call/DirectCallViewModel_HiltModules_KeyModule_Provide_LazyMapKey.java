/*
 * Holds DirectCallViewModel's fully qualified name as the text of KeyModule's lazy class key.
 */
package ru.welvetec.android.ui.call;

public final class DirectCallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.welvetec.android.ui.call.DirectCallViewModel";

  static DirectCallViewModel keepFieldType;
}
