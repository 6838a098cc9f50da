/*
 * Names the BindsModule map key as a string, with a field typed to GroupCreateViewModel.
 */
package ru.welvetec.android.ui.group;

public final class GroupCreateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GroupCreateViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.group.GroupCreateViewModel";
}
