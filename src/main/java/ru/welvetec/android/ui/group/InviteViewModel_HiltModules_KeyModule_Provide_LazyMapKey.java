/*
 * Names the KeyModule map key as a string, with a field typed to InviteViewModel.
 */
package ru.welvetec.android.ui.group;

public final class InviteViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static InviteViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.welvetec.android.ui.group.InviteViewModel";
}
