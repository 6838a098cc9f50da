/*
 * Holds AuthViewModel's fully qualified name as the text of KeyModule's lazy class key.
 */
package ru.welvetec.android.ui.auth;

public final class AuthViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "ru.welvetec.android.ui.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
