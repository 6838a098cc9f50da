/*
 * Names the KeyModule map key as a string, with a field typed to GroupViewModel.
 */
package ru.welvetec.android.ui.group;

public final class GroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static GroupViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.group.GroupViewModel";
}
