/*
 * Names the KeyModule map key as a string, with a field typed to GroupCreateViewModel.
 */
package ru.welvetec.android.ui.group;

public final class GroupCreateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupCreateViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.group.GroupCreateViewModel";
}
