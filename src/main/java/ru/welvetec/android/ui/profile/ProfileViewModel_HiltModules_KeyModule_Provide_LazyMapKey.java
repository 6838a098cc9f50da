/*
 * Holds ProfileViewModel's fully qualified name, the string form of its lazy map key.
 */
package ru.welvetec.android.ui.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.profile.ProfileViewModel";
}
